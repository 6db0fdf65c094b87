/*
 * Defines the record of an event on a collection and stores it in MongoDB. The string constants
 * name event kinds, states and types. CollectionEvent holds one event, and CollectionEventDao
 * converts it to and from BSON documents in the collectionEvents collection through an implicit
 * writer and reader pair.
 */
package com.vallelin.models

import javax.inject.Inject

import com.li.util.MongoDao
import com.li.util.bson.BsonUtil
import com.li.util.bson.BsonUtil._
import com.li.util.bson._
import org.joda.time.DateTime
import reactivemongo.api.DefaultDB
import reactivemongo.bson._

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}

object CollectionEvent {
  val UPDATE = "update"

  val FILE = "file"
}

object CollectionEventState {
  val ERROR = "error"

  val COMPLETE = "complete"

  val WORKING = "working"
}

object CollectionEventType {
  val EXPORT = "export"

  val IMPORT = "import"

  val VALIDATION = "validation"

  val BULK = "bulk"

  val COMPARE = "compare"

  val API_STORE = "apistore"

  val MANUAL = "manual"
}

/**
 * created defaults to the moment the instance is built, while itemId and item are empty unless
 * given.
 */
case class CollectionEvent(collectionId: String, event: String, status: Map[String, String], created: DateTime = DateTime.now, itemId: Option[String] = None, item: Option[Item] = None)

class CollectionEventDao @Inject()(db: DefaultDB)
  extends MongoDao[String, CollectionEvent](db) {
  implicit val ec: ExecutionContextExecutor = ExecutionContext.Implicits.global

  protected def collectionName: String = "collectionEvents"

  // Runs in the constructor, so each new DAO instance calls it again on the same collection.
  BsonUtil.cappedCollection(collection)

  /**
   * Option fields that are None are left out of the document, and item is encoded with
   * Item.bsonWriter.
   */
  implicit object bsonWriter extends BSONDocumentWriter[CollectionEvent] {
    def write(c: CollectionEvent): BSONDocument = {
      BSONDocument(
        "collectionId" -> c.collectionId,
        "event" -> c.event,
        "status" -> c.status,
        "created" -> c.created,
        "itemId" -> c.itemId,
        Producer.nameOptionValue2Producer("item" -> c.item)(Item.bsonWriter)
      )
    }
  }

  /**
   * Missing fields fall back to defaults instead of failing, and an event stored without created
   * reads back with the current time, so two reads of it can differ.
   */
  implicit object bsonReader extends BSONDocumentReader[CollectionEvent] {
    def read(doc: BSONDocument): CollectionEvent = {
      CollectionEvent(
        doc.getAs[String]("collectionId").getOrElse(""),
        doc.getAs[String]("event").getOrElse(""),
        doc.getAs[Map[String, String]]("status").getOrElse(Map.empty),
        doc.getAs[DateTime]("created").getOrElse(DateTime.now),
        doc.getAs[String]("itemId"),
        doc.getAs[Item]("item")(Item.bsonReader)
      )
    }
  }

}
