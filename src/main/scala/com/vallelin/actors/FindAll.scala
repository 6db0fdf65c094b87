/*
 * AskMessage whose offset defaults to 0, limit to None and permission filter to empty; projection
 * has no default, so callers must pass it, even as None.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class FindAll(offset: Int = 0, limit: Option[Int] = None, projection: Option[BSONDocument], permissionFilter: BSONDocument = BSONDocument.empty) extends AskMessage
