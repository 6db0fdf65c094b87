/*
 * Defines an ask message holding a BSON document (empty by default) and an optional client id.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class FindOne(document: BSONDocument = BSONDocument.empty, clientId: Option[String] = None) extends AskMessage
