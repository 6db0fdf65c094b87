/*
 * Immutable AskMessage carrying an array field name, a `by` name, a field name and a BSON
 * predicate.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class DrillDownArrayField(arrayField: String, by: String, field: String, predicate: BSONDocument) extends AskMessage
