/*
 * Marker trait with no members; Idle, Run and Waiting each extend it.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

trait State
