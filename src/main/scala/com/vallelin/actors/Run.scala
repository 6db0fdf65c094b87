/*
 * State singleton with no fields, alongside Idle and Waiting.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case object Run extends State
