package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

/**
 * Fieldless signal, matched by its single instance.
 */
case object Flush
/**
 * QueueStatus is defined in this file, not in QueueStatus.scala.
 */
case object QueueStatus
