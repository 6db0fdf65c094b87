/*
 * Singleton message with no payload; receivers match on the object itself.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Get
