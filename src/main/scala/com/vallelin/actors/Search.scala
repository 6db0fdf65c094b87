/*
 * Search message extending AskMessage: offset defaults to 0 and limit to None, but projection has
 * no default and must always be passed.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class Search(
  query: String,
  offset: Int = 0,
  limit: Option[Int] = None,
  projection: Option[BSONDocument],
  permissionFilter: BSONDocument)
    extends AskMessage
