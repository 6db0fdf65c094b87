/*
 * Immutable AskMessage pairing one field name with a BSON predicate document.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class DrillDownField(field: String, predicate: BSONDocument) extends AskMessage
