/*
 * Stores and queries Item documents in a MongoDB collection named from refId, on top of the
 * generic MongoDao. It declares the indexes the queries rely on and can rebuild a named text index
 * over chosen fields. Free-text, id, near-point, box and polygon requests become BSON filters
 * handed to the inherited find and count. Geo searches cap how many items come back, and
 * searchWithCount pairs a page of items with a total from a second query.
 */
package com.vallelin.models

import com.li.util.MongoDao
import reactivemongo.api.ReadPreference
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.api.indexes.{Index, IndexType}
import reactivemongo.bson._

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Success, Failure}

class ItemDb(val refId: String) extends MongoDao[String, Item](MongoDao.database()) {

  /**
   * A regex extractor in a match must match the whole string, so "id:abc" captures "abc", while
   * text that merely contains "id:" falls through to text search.
   */
  private val ID_QUERY_PATTERN = "id:(.+)".r

  /**
   * Each refId gets its own collection, so refId "42" reads and writes "items42".
   */
  val collectionName = s"items$refId"
  override val idField: String = "_id"
  val dataRefField: String = "refId"

  override implicit def bsonReader: BSONDocumentReader[Item] = Item.bsonReader

  override implicit def bsonWriter: BSONDocumentWriter[Item] = Item.bsonWriter

  // Create indexes
  override def ensureIndex(collection: BSONCollection): Unit = {

    // All indexes build in the background; the 2d index on loc backs the $near and $box queries
    // below.
    val futures = Seq(
      collection.indexesManager.ensure(Index(Seq("loc" -> IndexType.Geo2D), background = true)),
      collection.indexesManager.ensure(Index(Seq(dataRefField -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("apiIds" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("crowdSourceKey" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("metaData.score" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("errors" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("compareStatus" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("conflicts" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("suggestions" -> IndexType.Ascending), background = true)),
      collection.indexesManager.ensure(Index(Seq("_id" -> IndexType.Ascending, "errors" -> IndexType.Ascending), background = true))
    )

    Future.sequence(futures)
  }

  def textSearchIndex(fields: List[String]) = {

    // Each field is searched under the fields subdocument, so List("title", "body") gives the keys
    // fields.title and fields.body in one compound text index.
    val searchIndices = fields.map{ field => s"fields.$field" -> IndexType.Text }
    // The old index is dropped first, since the new one reuses its name. A failed drop is logged
    // and turned into -1, so creation still runs.
    val f = collection.indexesManager.drop("wb.TextIndex").recover({ case e =>
      log.error(s"Unable to delete wb.TextIndex for collection - ${refId}")
      -1
    }).flatMap{ d =>
      // The future yields the server's ok flag for the create call.
      collection.indexesManager.create(Index(searchIndices, name = Some("wb.TextIndex"), background = true)).map(_.ok)
    }
    // Only logs the outcome; the caller receives the same future unchanged.
    f.onComplete{
      case Success(b) => log.warn(s"Creating text index search operation passed by back ${b}")
      case Failure(e) => log.error(s"Unable to set the text search index -  ${e.getMessage}")
    }
    f
  }

  override def searchWithCount(query: String,
                               offset: Int = 0, limit: Option[Int],
                               projection: Option[BSONDocument],
                               sortBy: BSONDocument = BSONDocument.empty,
                               permissionFilter: BSONDocument = BSONDocument.empty): Future[(List[Item], Int)] = {

    log.debug(s"Searching for items with\n\tOffset: $offset\tLimit: $limit\tQuery: $query")

    val document: BSONDocument = query match {
      // An id that is not a valid ObjectId throws here, before any future exists, instead of
      // failing the returned future.
      case ID_QUERY_PATTERN(id) => BSONDocument(idField -> BSONObjectID.parse(id).getOrElse(throw new IllegalStateException(s"Cannot produce a bson object id from $id")))
      // Any other string becomes a $text search, which works only once a text index exists, such
      // as the one textSearchIndex builds.
      case _ => BSONDocument("$text" -> BSONDocument("$search" -> query))
    }
    log.debug(s"Searching with query ${BSONDocument.pretty(document)}")
    // The permission filter joins both queries, so the total counts the same documents; count
    // ignores offset and limit.
    find(document ++ permissionFilter, offset, limit, projection, sortBy).flatMap{ items =>
      count(document ++ permissionFilter).map{(items, _)}
    }
  }

  def advancedSearch(query: BSONDocument,
            offset: Int,
            limit: Option[Int],
            sortBy: BSONDocument = BSONDocument.empty,
            projections:Option[BSONDocument] = None ): Future[List[Item]] = {
    // Reads may go to whichever replica-set member is nearest.
    find(query, offset, limit, projections, sortBy, ReadPreference.nearest)
  }

  override def findNear(long: Double, lat: Double,
               maxDistance:Option[Double],
               minDistance:Option[Double],
               predicate: BSONDocument = BSONDocument.empty,
               limit:Option[Int]): Future[List[Item]] = {

    val max = maxDistance.map { m => BSONDocument("$maxDistance" -> m) }.getOrElse(BSONDocument.empty)
    val min = minDistance.map { m => BSONDocument("$minDistance" -> m) }.getOrElse(BSONDocument.empty)
    // Coordinates go longitude first. With maxDistance Some(5.0) and no minimum, loc becomes
    // {$near: [long, lat], $maxDistance: 5.0}.
    val query = BSONDocument("loc" -> (BSONDocument("$near" -> BSONArray(long, lat)) ++ max ++ min)) ++ predicate

    // Defaults to 25 and never exceeds 50: Some(80) gives 50, None gives 25.
    val lim = Option(Math.min(limit.getOrElse(25), 50))
    super.find(query, limit = lim)
  }

  override def findWithinBoundingBox(bottomLeftLongitude: Double, bottomLeftLatitude: Double,
                            topRightLongitude: Double, topRightLatitude: Double,
                            predicate: BSONDocument = BSONDocument.empty,
                            limit:Option[Int]): Future[List[Item]] = {

    // Defaults to 100, and larger requests are cut to 100.
    val lim = Option(Math.min(limit.getOrElse(100), 100))

    val query = BSONDocument("loc" ->
      BSONDocument(
        "$geoWithin" -> BSONDocument(
          "$box" -> BSONArray(
            BSONArray(bottomLeftLongitude, bottomLeftLatitude),
            BSONArray(topRightLongitude, topRightLatitude)
          )
        )
      )
    ) ++ predicate

    super.find(query, limit = lim)
  }

  override def findWithinPolygon(polygon: Seq[Seq[Seq[Double]]],
                        predicate: BSONDocument = BSONDocument.empty,
                        limit:Option[Int]): Future[List[Item]] = {

    val points = polygon.map{ rings =>
      rings.map{ point =>
        // Takes the first two numbers of each point as longitude and latitude. A point with fewer
        // than two numbers throws.
        BSONArray(BSONDouble(point.head), BSONDouble(point(1)))
      }
    }

    val lim = Option(Math.min(limit.getOrElse(100), 100))
    val query = BSONDocument(
      "loc" -> BSONDocument(
        "$geoWithin" -> BSONDocument(
          "$geometry" -> BSONDocument(
            "type" -> "MultiPolygon",
            "coordinates" -> BSONArray(points)
          )
        )
      )
    ) ++ predicate

    super.find(query, limit = lim)
  }



  def clearApi(query:BSONDocument, thirdParty: String): Future[Boolean] = {
    // $unset ignores the value given, so "1" only fills the slot; the one apiIds entry keyed by
    // thirdParty is removed.
    update(query, BSONDocument("$unset" -> BSONDocument(s"apiIds.$thirdParty" -> "1")))
  }
}
