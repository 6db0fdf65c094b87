/*
 * Immutable actor messages for item updates, printing, showing, patch batches and collection
 * saves, where Patches and SaveCollection extend AskMessage.
 */
package com.vallelin.actors

import com.vallelin.models.{Item, Collection}
import akka.actor.ActorRef

case class Update(item: Item, editedBy: String, timeStamp: Option[Long] = None, source: Option[String] = None)
case class Print(format: String)
case class Show(recipient: ActorRef)
/**
 * recipient defaults to null when the sender omits it.
 */
case class Patches(itemId: String, patches: List[Patch], editedBy: String, timeStamp: Option[Long] = None, source: Option[String] = None, recipient: ActorRef = null) extends AskMessage
case class SaveCollection(collection: Collection) extends AskMessage
