/*
 * State singleton with no fields, alongside Idle and Run.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Waiting extends State
