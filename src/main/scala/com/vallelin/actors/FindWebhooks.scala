/*
 * Defines an ask message holding an offset (default 0), an optional limit (unset by default) and a
 * BSON query (empty by default).
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class FindWebhooks(offset: Int = 0, limit: Option[Int] = None, query: BSONDocument = BSONDocument.empty) extends AskMessage
