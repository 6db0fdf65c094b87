/*
 * Patch-list message; unlike DoUpdate its timeStamp is a Long, and recipient defaults to
 * ActorRef.noSender.
 */
package com.vallelin.actors

import akka.actor.ActorRef

import scala.concurrent.ExecutionContext.Implicits._

case class PatchesByCustomerId(
  itemId: String,
  patches: List[Patch],
  editedBy: String,
  timeStamp: Option[Long] = None,
  source: Option[String] = None,
  recipient: ActorRef = ActorRef.noSender) extends AskMessage
