/*
 * Immutable AskMessage carrying a Collection, a source string and a reactivemongo BSONDocument
 * query.
 */
package com.vallelin.actors

import com.vallelin.models.Collection

import reactivemongo.bson.BSONDocument

case class ClearApiId(collection: Collection, source: String, query: BSONDocument) extends AskMessage
