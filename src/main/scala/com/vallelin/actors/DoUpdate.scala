/*
 * Update message for one Item; timeStamp is a String here, and timeStamp and source default to
 * None.
 */
package com.vallelin.actors

import akka.actor.ActorRef
import com.vallelin.models.Item

import scala.concurrent.ExecutionContext.Implicits._

case class DoUpdate(item: Item, editedBy: String, recipient: ActorRef, timeStamp: Option[String] = None, source: Option[String] = None)
