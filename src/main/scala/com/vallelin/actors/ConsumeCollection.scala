package com.vallelin.actors

import com.vallelin.models._
import play.api.libs.iteratee.Enumerator
import reactivemongo.bson.BSONObjectID

import scala.concurrent.ExecutionContext.Implicits._

/**
 * @param collectionId the id of the collection
 * @param size the number of items
 * @param user the id of the user requesting the items
 * @param enum the Enumerator which streams the items
 * @param `type` the type of operation
 * @param id a unique identifier for this message
 */
case class ConsumeCollection(collectionId: String, size: Int, user: String,
                             enum: Enumerator[List[Item]], `type`: String,
                             id: String = BSONObjectID.generate.stringify) extends ConsumeOperation
