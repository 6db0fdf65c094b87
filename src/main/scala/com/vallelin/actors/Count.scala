/*
 * Immutable message holding one BSON filter document; unlike its neighbours, it is not an
 * AskMessage.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class Count(filter: BSONDocument)
