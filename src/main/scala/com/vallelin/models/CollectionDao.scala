/*
 * Stores Collection records in the MongoDB collection "collection" through the MongoDao base,
 * supplying the BSON writer and reader that map each model field to a document key. Writes pass
 * the model through MongoUtil.encodeDotNotation first, and reads pass the built model through
 * MongoUtil.decodeDotNotation last, so stored keys may differ from in-memory ones. ensureIndex
 * requests an ascending background index on name, and active ids can be streamed as plain strings.
 */
package com.vallelin.models

import javax.inject.Inject

import com.vallelin.util.MongoUtil
import org.joda.time.DateTime
import play.api.libs.iteratee.Enumerator
import reactivemongo.api.DefaultDB
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.api.indexes.{IndexType, Index}
import reactivemongo.bson._
import reactivemongo.play.iteratees.cursorProducer

import scala.collection.immutable.ListMap
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor, Future}
import scala.concurrent.duration._

import com.li.util.MongoDao
import com.li.util.bson._

class CollectionDao @Inject() (
  db: DefaultDB
) extends MongoDao[String, Collection](db) {

  /**
   * The global pool runs the futures created here, including the index request and the mapping
   * step of the id enumerator.
   */
  implicit val ec: ExecutionContextExecutor = ExecutionContext.Implicits.global

  implicit val timeout = new akka.util.Timeout(10.seconds)

  override protected def collectionName: String = "collection"

  /**
   * The sequenced future is neither awaited nor inspected, so this returns before the index
   * exists.
   */
  override def ensureIndex(collection: BSONCollection): Unit = {
    Future.sequence(Seq(
      collection.indexesManager.ensure(Index(Seq("name" -> IndexType.Ascending), background = true))
    ))
  }

  implicit object bsonWriter extends BSONDocumentWriter[Collection] {
    def write(c: Collection): BSONDocument = {
      val collection = MongoUtil.encodeDotNotation(c)
      // An id that does not parse as an ObjectID is replaced by a newly generated one instead of
      // failing, so a malformed id is stored under a fresh _id.
      BSONDocument(
        idField -> collection.id.
          map(i => BSONObjectID.parse(i).getOrElse(BSONObjectID.generate)),
        "name" -> collection.name,
        "planId" -> collection.planId,
        "fieldMapping" -> collection.fieldMapping,
        "serviceMapping" -> collection.serviceMapping,
        "searchFields" -> collection.searchFields,
        "conflictMapping" -> collection.conflictMapping,
        "duplicateFields" -> collection.duplicateFields,
        "active" -> collection.active,
        "dateCreated" -> collection.dateCreated,
        "lastUpdated" -> collection.lastUpdated,
        "resultsFragment" -> collection.resultsFragment,
        "reviews" -> collection.reviews
      )
    }
  }

  implicit object bsonReader extends BSONDocumentReader[Collection] {
    def read(doc: BSONDocument): Collection = {
      // Absent keys take defaults: empty strings and collections, active true, reviews false, and
      // the current time for both dates, so an undated document reads as created and updated at
      // read time.
      MongoUtil.decodeDotNotation(
        Collection(
          id = doc.getAs[BSONObjectID](idField).map(_.stringify),
          name = doc.getAs[String]("name").getOrElse(""),
          planId = doc.getAs[String]("planId").getOrElse(""),
          fieldMapping = doc.getAs[ListMap[String, String]]("fieldMapping").getOrElse(ListMap.empty),
          serviceMapping = doc.getAs[Map[String, String]]("serviceMapping").getOrElse(Map.empty),
          searchFields = doc.getAs[Seq[String]]("searchFields").getOrElse(Seq.empty),
          conflictMapping = doc.getAs[Map[String, String]]("conflictMapping").getOrElse(Map.empty),
          duplicateFields = doc.getAs[Seq[String]]("duplicateFields").getOrElse(Seq.empty),
          active = doc.getAs[Boolean]("active").getOrElse(true),
          dateCreated = doc.getAs[DateTime]("dateCreated").getOrElse(DateTime.now),
          lastUpdated = doc.getAs[DateTime]("lastUpdated").getOrElse(DateTime.now),
          resultsFragment = doc.getAs[Map[String, String]]("resultsFragment").getOrElse(Map.empty),
          reviews = doc.getAs[Boolean]("reviews").getOrElse(false)
        )
      )
    }
  }

  def findActiveCollectionIds(): Enumerator[String] = {
    val query = BSONDocument("active" -> true)
    val projection = BSONDocument("_id" -> 1)
    // Only _id is projected, and a document without a readable ObjectID yields an empty string
    // rather than being skipped.
    collection.find(query, projection).cursor[BSONDocument]().enumerator().map { a => a.getAs[BSONObjectID]("_id").map(_.stringify).getOrElse("") }
  }
}
