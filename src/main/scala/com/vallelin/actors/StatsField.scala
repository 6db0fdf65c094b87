/*
 * Immutable message holding one field name and a BSON filter predicate, typed as an AskMessage.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class StatsField(field: String, predicate: BSONDocument) extends AskMessage
