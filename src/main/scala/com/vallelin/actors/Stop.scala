/*
 * Data singleton with no fields, the counterpart of Pop.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Stop extends Data
