/*
 * Message carrying one id string, the same shape as Load and LoadingComplete.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case class Reset(id: String)
