/*
 * Queues score-check requests (an item and collection, with optional plan and API ids) as BSON
 * documents in a Mongo collection named "score_queue". The writer and reader objects map each
 * request to and from a document, and the constructor passes the collection to
 * BsonUtil.cappedCollection.
 */
package com.vallelin.models

import javax.inject.Inject

import com.li.util.MongoDao
import com.li.util.bson.{BsonUtil, dateTimeHandler}
import org.joda.time.DateTime

import reactivemongo.api.DefaultDB
import reactivemongo.bson.{BSONDocument,BSONDocumentWriter,BSONDocumentReader}

/**
 * When omitted, timeStamp is the time the instance was created.
 */
case class ScoreCheck(itemId: String,
                      collectionId: String,
                      planId: Option[String],
                      apiId: Option[String],
                      timeStamp: DateTime = DateTime.now())

class ScoreDao @Inject()(db: DefaultDB) extends MongoDao[String, ScoreCheck](db) {
  implicit val ec = scala.concurrent.ExecutionContext.Implicits.global

  BsonUtil.cappedCollection(collection)

  override protected def collectionName: String = "score_queue"

  implicit object bsonWriter extends BSONDocumentWriter[ScoreCheck] {
    def write(c: ScoreCheck): BSONDocument =
      // The key is stored as "timestamp", not "timeStamp"; the reader uses the same key, so both
      // must change together.
      BSONDocument(
        "itemId" -> c.itemId,
        "collectionId" -> c.collectionId,
        "planId" -> c.planId,
        "apiId" -> c.apiId,
        "timestamp" -> c.timeStamp
      )
  }

  implicit object bsonReader extends BSONDocumentReader[ScoreCheck] {
    def read(doc: BSONDocument): ScoreCheck =
      // A missing itemId or collectionId throws IllegalStateException (both with the same
      // message), while a missing timestamp becomes the time of reading.
      ScoreCheck(
        itemId = doc.getAs[String]("itemId").getOrElse(throw new IllegalStateException("Must have a item id specified")),
        collectionId = doc.getAs[String]("collectionId").getOrElse(throw new IllegalStateException("Must have a item id specified")),
        planId = doc.getAs[String]("planId"),
        apiId = doc.getAs[String]("apiId"),
        timeStamp = doc.getAs[DateTime]("timestamp").getOrElse(DateTime.now())
      )
  }
}
