/*
 * Data singleton with no fields; Stop is the other Data object.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Pop extends Data
