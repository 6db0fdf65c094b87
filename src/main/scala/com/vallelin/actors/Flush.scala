/*
 * Singleton message with no fields, so every Flush sent is the same value.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Flush
