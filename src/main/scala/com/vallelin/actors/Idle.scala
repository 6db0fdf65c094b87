/*
 * State singleton with no fields, alongside Run and Waiting.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Idle extends State
