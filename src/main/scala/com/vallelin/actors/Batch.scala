/*
 * Wraps one ConsumeOperation, such as ConsumeCollection or ConsumeExportFile, in a message.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case class Batch(operation: ConsumeOperation)
