/*
 * Immutable message pairing a BSON query document with a BSON update document.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class BulkUpdate(query: BSONDocument, update: BSONDocument)
