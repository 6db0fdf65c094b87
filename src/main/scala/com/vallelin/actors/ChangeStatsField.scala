/*
 * Immutable message carrying a collection id, a field name and a BSON filter predicate, typed as
 * an AskMessage.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class ChangeStatsField(collectionId: String, field: String, predicate: BSONDocument) extends AskMessage
