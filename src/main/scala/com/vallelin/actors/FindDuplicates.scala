/*
 * Immutable AskMessage carrying a sequence of field names and a BSON predicate document.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class FindDuplicates(fields: Seq[String], predicate: BSONDocument) extends AskMessage
