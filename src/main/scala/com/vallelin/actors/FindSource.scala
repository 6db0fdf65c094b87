/*
 * Defines an ask message holding a BSON document, an optional client id, and an ActorMaterializer,
 * which has no default and must always be passed.
 */
package com.vallelin.actors

import akka.stream.ActorMaterializer
import reactivemongo.bson.BSONDocument

case class FindSource(document: BSONDocument = BSONDocument.empty, mat: ActorMaterializer, clientId: Option[String] = None) extends AskMessage
