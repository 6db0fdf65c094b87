/*
 * Defines one memberless case object, a singleton value that pattern matches can recognise.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object QueueStatus
