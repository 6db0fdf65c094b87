/*
 * Immutable message pairing an array field name with ordered string key-value parameters and a
 * BSON filter.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument
case class StatsArrayField(arrayField: String, parameters: Seq[(String, String)], predicate: BSONDocument) extends AskMessage
