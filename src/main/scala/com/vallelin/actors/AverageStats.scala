/*
 * Message extending AskMessage that pairs a field name with a BSON predicate document.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class AverageStats(field: String, predicate: BSONDocument)
    extends AskMessage
