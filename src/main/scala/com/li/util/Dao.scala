/*
 * Defines a generic data-access contract for entities E keyed by ID, a MongoDB implementation of
 * it built on ReactiveMongo BSON collections, and a companion object that opens a shared
 * connection from the "mongo" config block. Concrete DAOs supply a collection name and a BSON
 * reader and writer. Reads go through find and findOne cursors. Writes go through save, which
 * upserts each entity by its id and reads the stored document back into an entity; missing ids
 * come from nextId. Statistics methods build aggregation pipelines, read only the first result
 * batch, and run on the global execution context.
 */
package com.li.util

import _root_.akka.stream.Materializer
import _root_.akka.stream.scaladsl.Source
import com.li.util.bson.Implicits._
import com.typesafe.config.ConfigFactory
import com.li.util.bson.BsonUtil
import play.api._
import play.api.libs.iteratee.Concurrent.Channel
import play.api.libs.iteratee.Enumerator
import play.api.libs.iteratee.Input.EOF
import play.api.libs.iteratee.Input.El
import play.api.libs.iteratee._
import play.api.libs.json.JsNumber
import play.api.libs.json.JsString
import play.api.libs.json.JsValue
import reactivemongo.api._
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.bson._
import reactivemongo.core.commands.Count
import reactivemongo.core.errors.DatabaseException

import scala.concurrent._
import scala.util.{Failure, Success}

/**
 * Raised by statsAverage when no document matches, so callers can tell "no data" apart from an
 * average of zero.
 */
class NoQueryResultsException(message: String) extends RuntimeException(message)

/**
 * Storage-independent contract; MongoDao implements the abstract members and overrides
 * findDuplicates and both drill-down methods.
 */
trait Dao[ID, E] {
  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Named after the concrete class and lazy, so it is created on first use.
   */
  protected lazy val log = Logger(this.getClass)

  protected def cacheable = false

  protected def cacheTTL = 300

  def findById(id: ID): Future[Option[E]]

  def findById(maybeId: Option[ID]): Future[Option[E]]

  def requireById(id: ID, errorMsg: String): Future[E]

  /**
   * find is by-name, so the lookup starts only when require evaluates it.
   */
  def require(find: => Future[Option[E]], errorMsg: String): Future[E]

  def findAll(offset: Int = 0, limit: Option[Int] = None, projection: Option[BSONDocument] = None, sortBy: BSONDocument = BSONDocument.empty, permissionFilter: BSONDocument = BSONDocument.empty): Future[List[E]]

  def findEnum(query: BSONDocument = BSONDocument.empty): Enumerator[E]

  def findSource(query: BSONDocument, projection: Option[BSONDocument] = None)(implicit m: Materializer): Source[E, _]

  def tail(query: BSONDocument, projection: Option[BSONDocument] = None)(implicit m: Materializer): Source[E, _]

  def save(toSave: E): Future[E]

  def save(toSave: List[E]): Future[List[E]]

  def bulkSave(toSave: Enumerator[E]): Enumerator[E]

  def search(query: String, offset: Int = 0, limit: Option[Int], projection: Option[BSONDocument], sortBy: BSONDocument, permissionFilter: BSONDocument): Future[List[E]] = ???

  def searchWithCount(query: String, offset: Int = 0, limit: Option[Int], projection: Option[BSONDocument], sortBy: BSONDocument = BSONDocument.empty, permissionFilter: BSONDocument = BSONDocument.empty): Future[(List[E], Int)] = ???

  def delete(id: List[ID]): Future[Boolean]

  def delete(id: ID): Future[Boolean]

  def deleteAll(): Future[Boolean]

  /**
   * The default empty query counts every document.
   */
  def count(query: BSONDocument = BSONDocument.empty): Future[Int]

  def statsArrayField(arrayField: String, idField: Seq[(String, String)], predicate: BSONDocument): Future[Seq[List[JsValue]]]

  def statsField(field: String, predicate: BSONDocument): Future[Seq[(JsValue, Int)]]

  def statsAverage(field: String, predicate: BSONDocument): Future[Double]

  def statsArrayAverage(fields: Seq[String], predicate: BSONDocument): Future[Stream[Map[String, Double]]]

  /**
   * With the default multi = true, every matching document is changed, not only the first.
   */
  def update(query: BSONDocument, update: BSONDocument, upsert: Boolean = false, multi: Boolean = true): Future[Boolean]

  def findNear(long: Double, lat: Double, maxDistance: Option[Double], minDistance: Option[Double], predicate: BSONDocument = BSONDocument.empty, limit: Option[Int]): Future[List[E]] = ???

  def findWithinBoundingBox(bottomLeftLongitude: Double, bottomLeftLatitude: Double, topRightLongitude: Double, topRightLatitude: Double, predicate: BSONDocument = BSONDocument.empty, limit: Option[Int]): Future[List[E]] = ???

  def findWithinPolygon(polygon: Seq[Seq[Seq[Double]]], predicate: BSONDocument = BSONDocument.empty, limit: Option[Int]): Future[List[E]] = ???

  def findOne(query:BSONDocument, sortBy: BSONDocument = BSONDocument.empty): Future[Option[E]]

  def findDuplicates(fields: Seq[String], predicate: BSONDocument): Future[Seq[(JsValue, Map[String, Int])]] = ???

  def drillDownArrayFields(arrayField: String, by: String, field: String, predicate: BSONDocument): Future[Map[String, Map[String, Int]]] = ???

  def drillDownField(field: String, predicate: BSONDocument): Future[Map[String, Map[String, Int]]] = ???

  def flattenArrayField(field: String, predicate: BSONDocument): Future[Stream[BSONDocument]]
}

/**
 * E >: Null lets bulkSave end its iteratee with a null result; the ID manifest gives
 * idHandler.read and nextId the runtime class of ID.
 */
abstract class MongoDao[ID, E >: Null](db: DefaultDB)(implicit mid: Manifest[ID], me: Manifest[E]) extends Dao[ID, E] {
  import scala.concurrent.ExecutionContext.Implicits.global

  protected def collectionName: String

  protected def idField = "_id"

  implicit def bsonReader: BSONDocumentReader[E]

  implicit def bsonWriter: BSONDocumentWriter[E]

  /**
   * Resolved once, on first access, and ensureIndex runs at that moment, before any query uses the
   * collection.
   */
  lazy val collection: BSONCollection = {
    val collection = db.apply[BSONCollection](collectionName)
    ensureIndex(collection)
    collection
  }

  import collection.BatchCommands.AggregationFramework.{Ascending, AvgField, Descending, Group, GroupMulti, Match, Sort, SumValue, UnwindField}

  /**
   * Hook with no effect by default; overrides can create indexes, and they run once when the
   * collection is first resolved.
   */
  def ensureIndex(collection: BSONCollection) = {}

  protected lazy val idHandler = new BSONHandler[BSONValue, ID] {

    // Long becomes BSONLong. A String that parses as an ObjectId becomes BSONObjectID; any other
    // string, e.g. "abc", stays a BSONString. Any other type, including Int, throws.
    def write(t: ID) = t match {
      case value: Long => BSONLong(value)
      case value: String => BSONObjectID.parse(value) match {
        case Success(id) => id
        case Failure(_) => BSONString(value)
      }
      case value: BSONObjectID => value
      case _ => throw new IllegalArgumentException("ID must be either Long, String or BSONObjectID")
    }

    // The case is chosen by the stored BSON type and the runtime class of ID. An ObjectId is
    // returned as is for BSONObjectID ids and as its hex string for String ids. Any other
    // combination, e.g. a BSONInt, throws.
    def read(bson: BSONValue): ID = bson match {
      case BSONString(s) if classOf[String].equals(manifest[ID].runtimeClass) => s.as[ID]
      case o: BSONObjectID if classOf[BSONObjectID].equals(manifest[ID].runtimeClass) => o.as[ID]
      case o: BSONObjectID if classOf[String].equals(manifest[ID].runtimeClass) => o.stringify.as[ID]
      case BSONLong(l) => l.as[ID]
      case _ => throw new IllegalStateException("Got unexpected " + bson + " for field '_id'")
    }

  }

  /* READ */

  def findById(id: ID): Future[Option[E]] = findOne(BSONDocument(idField -> idHandler.write(id)))

  /**
   * None yields a successful None without querying.
   */
  def findById(maybeId: Option[ID]): Future[Option[E]] = maybeId map findById getOrElse Future.successful(None)

  /**
   * A null errorMsg is replaced by a message naming the class and the id.
   */
  def requireById(id: ID, errorMsg: String): Future[E] = require(findById(id), Option(errorMsg).getOrElse(s"${this.getClass.getSimpleName} '$id' does not exist!"))

  def requireById(id: ID): Future[E] = requireById(id, null)

  def requireById(maybeId: Option[ID], errorMsg: String): Future[E] =
    // None fails with NoSuchElementException without any query.
    maybeId map { id => requireById(id, errorMsg) } getOrElse Future.failed(new NoSuchElementException(Option(errorMsg).getOrElse(s"${this.getClass.getSimpleName} '(None)' does not exist!")))

  def requireById(id: Option[ID]): Future[E] = requireById(id, null)

  def require(find: => Future[Option[E]], errorMsg: String): Future[E] =
    find.flatMap(_ match {
      case Some(entity) => Future successful entity
      case None => Future failed new NoSuchElementException(errorMsg)
    })

  /**
   * permissionFilter becomes the entire query, so an empty filter returns all documents in the
   * window.
   */
  def findAll(offset: Int = 0, limit: Option[Int] = None, projections: Option[BSONDocument], sortBy: BSONDocument = BSONDocument.empty, permissionFilter: BSONDocument = BSONDocument.empty): Future[List[E]] =
    find(query = BSONDocument.empty ++ permissionFilter, offset, limit, projections, sortBy)

  /**
   * QueryOpts(offset, n) skips offset documents and uses n as batch size; with no limit the batch
   * size is 0 and collect gets -1, so the cursor reads to its end. Example: offset 20 and limit
   * Some(10) returns documents 21 to 30 in sort order.
   */
  def find(query: BSONDocument, offset: Int = 0, limit: Option[Int] = None, projection: Option[BSONDocument] = None, sortBy: BSONDocument = BSONDocument.empty, readPreference: ReadPreference = ReadPreference.primary): Future[List[E]] = {
    val options = QueryOpts(offset, limit.getOrElse(0))
    log.trace(s"Query: ${BSONDocument.pretty(query)}")
    val cursor = projection match {
      case Some(p) =>
        collection.find(query, p).options(options).sort(sortBy).cursor[E](readPreference)
      case None =>
        collection.find(query).options(options).sort(sortBy).cursor[E](readPreference)
    }

    val future = limit match {
      case Some(l) => cursor.collect[List](l, reactivemongo.api.Cursor.FailOnError[List[E]](
        (l, t) => failSafe(l, t)))
      case _ => cursor.collect[List](-1, reactivemongo.api.Cursor.FailOnError[List[E]](
        (l, t) => failSafe(l, t)))
    }
    // Only logs the query; the returned future keeps its own failure.
    future onFailure { case x: Throwable => log.warn(s"Failed for query: ${BSONDocument.pretty(query)}"); }
    future
  }

  def failSafe(l: List[E], t: Throwable): Unit = {
    log.error("Error while collecting documents", t)
    throw t
  }

  /**
   * Batch size 1 with one[E] gives the first document in sortBy order, or None.
   */
  def findOne(query:BSONDocument, sortBy: BSONDocument = BSONDocument.empty): Future[Option[E]] = {
    val options = QueryOpts(batchSizeN = 1)
    log.trace(s"Query: ${BSONDocument.pretty(query)}")
    collection.find(query).options(options).sort(sortBy).one[E]
  }

  
  /* CREATE / UPDATE */

  protected def beforeSave(value: E): E = value

  /**
   * All saves start at once; the result keeps input order and fails if any save fails.
   */
  def save(toSave: List[E]): Future[List[E]] = Future sequence (toSave map save)

  def saveSeq(toSave: Seq[E]): Future[Seq[E]] = Future sequence (toSave map save)

  def save(toSave: E): Future[E] = try {
    // The beforeSave hook runs first, so its changes are what gets written.
    var saveable: E = beforeSave(toSave)

    var bson: BSONDocument = bsonWriter.write(saveable)
    log.trace(s"Saving document: ${BSONDocument.pretty(bson)}")

    // get the id field from the document
    var (ids, other) = bson.elements
      .partition({ case field => field.name == idField })

    // recreate the document without the id field
    bson = BSONDocument(BSONElementSet.apply(other))

    // use the document's own id, or generate a new one
    val id: Future[BSONValue] = ids.headOption.map(_.value) match {
      // An id already in the document is kept as is.
      case Some(value) => Future.successful(value)
      // Only documents without an id get a generated one.
      case None => nextId.map(idHandler.write(_))
    }

    id.flatMap {id =>
      log.trace(s"Using id: $id")
      // Upsert on the id with "$set" of the other fields, so fields an existing document has but
      // the entity does not write are kept. Example: stored {_id: 1, a, b}, saved {a}: b stays.
      collection.update(BSONDocument(idField -> id),
                        BSONDocument("$set" -> bson), upsert = true) flatMap {
      case result if result.ok => {
        // The id is put back before reading, so the returned entity carries a generated id.
        bson = bson ++ (idField -> id)
        saveable = bsonReader.read(bson)
        log.trace(saveable.getClass.getName + "(" + id + ") saved successfully")
        Future.successful(saveable)
      }
      case result => {
        log.error("save() failed because " + result.errmsg)
        Future failed new Exception(result.errmsg getOrElse "could not save")
      }
    }}
  } catch {
    // Synchronous errors from beforeSave, the writer or nextId become a failed future.
    case e: Throwable => {
      log.error("save() failed because " + e.getMessage)
      Future failed e
    }
  }

  /**
   * Each element is saved as it arrives and pushed downstream when its save finishes, so output
   * follows completion order, not input order. Failed saves emit nothing. At end of input the
   * channel closes only after every started save has finished.
   */
  def bulkSave(items: Enumerator[E]): Enumerator[E] = {
    // Appended to by step as elements arrive; EOF uses it to wait for all pending saves.
    var futures = Seq[Future[Any]]()

    def step(channel: Channel[E])(input: play.api.libs.iteratee.Input[E]): Iteratee[E, E] =
      input match {
        case EOF =>
          // recover keeps one failed save from blocking eofAndEnd.
          Future.sequence(futures.map(_.recover { case _ => () })).andThen({
              case x => channel.eofAndEnd
          })
          // Valid only because E >: Null.
          Done(null, EOF)

        case El(e) =>
          // save the item and push it to the channel once saved
          futures = futures :+ this.save(e).map(item => {
            channel.push(item)
          })

          Cont(step(channel))

        case Input.Empty =>
          Cont(step(channel))
      }

    def `then`(channel: Channel[E]): Iteratee[E, E] = Cont(step(channel))

    // Feeding starts when a consumer attaches to the unicast enumerator.
    Concurrent.unicast {
      channel: Concurrent.Channel[E] => {
        items |>>> `then`(channel)
      }
    }
  }

  /**
   * Reads the entity, applies update and saves the result; a missing id gives None and writes
   * nothing.
   */
  def updated(id: ID)(update: E => E): Future[Option[E]] = {
    findById(id) flatMap {
      case Some(entity) => this.save(update(entity)).map(saved => {
          Some(saved)
        })
      case _ => Future successful None
    }
  }

  def updated(maybeId: Option[ID], update: E => E): Future[Option[E]] = maybeId map { id => updated(id)(update) } getOrElse Future.successful(None)

  /* DELETE */

  def deleteAll(): Future[Boolean] = delete(BSONDocument.empty)

  /**
   * The id is converted by idHandler, so a String id in ObjectId form matches a stored
   * BSONObjectID.
   */
  def delete(id: ID): Future[Boolean] = delete(BSONDocument(idField -> idHandler.write(id)))

  def delete(ids: List[ID]): Future[Boolean] = {
    // An empty list succeeds without a database call and sends no empty "$or".
    if(ids.size==0){
      Future successful true 
    } else {
      // One "$or" clause per id.
      val criteria = BSONDocument("$or" -> BSONArray(
          ids.map(id => BSONDocument(idField -> idHandler.write(id)))))
      delete(criteria)
    }
      
  }

  /**
   * An empty query removes every document; this is how deleteAll works. On failure, the write
   * errors are joined into the exception message.
   */
  protected def delete(query: BSONDocument) : Future[Boolean] = {
    log.trace(s"Remove: ${BSONDocument.pretty(query)}")
    collection.remove(query) flatMap {
      case result if result.ok => Future successful true
      case result => Future failed new Exception(result.writeErrors.mkString(","))
    }
  }

  /* STATS */

  def count(query: BSONDocument = BSONDocument.empty): Future[Int] = db.command(Count(collectionName, Some(query)))

  /**
   * Groups matching documents by the field value under _id.v and counts them, largest count first.
   * Example: three red and one blue gives [("red", 3), ("blue", 1)]. A group without v yields
   * JsString("").
   */
  override def statsField(field: String, predicate: BSONDocument): Future[Seq[(JsValue, Int)]] = {
    val pipeline = List(
      GroupMulti(("v" -> field))("count" -> SumValue(1)),
      Sort(Descending("count")))
    log.trace(s"Search stats using this command $pipeline")
    collection.aggregate(Match(predicate), pipeline).map {
      _.firstBatch.map { doc =>
        val _id = doc.getAs[BSONDocument]("_id").getOrElse(BSONDocument.empty)
        (_id.get("v").map(BsonUtil.toJson(_)).getOrElse(JsString("")), doc.getAs[Int]("count").getOrElse(0))
      }}
  }

  /**
   * Groups by field value, drops empty strings, sorts by count ascending, and returns a map with
   * the one key field. Example: field "status", two "open" and one "closed" gives Map("status" ->
   * Map("closed" -> 1, "open" -> 2)).
   */
  override def drillDownField(field: String, predicate: BSONDocument): Future[Map[String, Map[String, Int]]] = {
    val doc = BSONDocument(
      "field" -> s"$$$field")

    val pipelineOperators = List(
      Group(doc)("count" -> SumValue(1)),
      Match(BSONDocument("count" -> BSONDocument("$gt" -> 0)) ++
        BSONDocument("_id.field" -> BSONDocument("$ne" -> ""))),
      Sort(Ascending("count")))
    log.debug(s"Search drilldown by field using this command $pipelineOperators")
    collection.aggregate(Match(predicate), pipelineOperators).map { result =>
      result.firstBatch.foldLeft(Map.empty[String, Map[String,Int]]) {
        (result, doc) => {
          log.debug(s"Docs created from dup search ${BSONDocument.pretty(doc)}")
          // _id must read as a map of strings; otherwise .get throws and the future fails.
          val _id = doc.getAs[Map[String, String]]("_id").get
          val count = doc.getAs[Int]("count").getOrElse(0)
          val value = _id.get("field").getOrElse("")
          val map = result.getOrElse(field, Map.empty[String,Int]) + (value -> count)
          result + (field -> map)
        }
      }
    }
  }

  /**
   * Unwinds arrayField and counts each (by, field) pair of its elements: the outer key is the by
   * value, the inner key the field value. Example: [{cat: a, size: S}, {cat: a, size: S}, {cat: b,
   * size: M}] gives Map(a -> Map(S -> 2), b -> Map(M -> 1)).
   */
  override def drillDownArrayFields(arrayField: String, by: String, field: String, predicate: BSONDocument): Future[Map[String, Map[String, Int]]] = {
    val doc = BSONDocument(
      by -> s"$$$arrayField.$by",
      field -> s"$$$arrayField.$field")

    val pipelineOperators = List(
      UnwindField(arrayField),
      Group(doc)("count" -> SumValue(1)),
      Match(BSONDocument("count" -> BSONDocument("$gt" -> 0)) ++
        BSONDocument("_id" -> BSONDocument("$ne" -> ""))),
      Sort(Ascending("count")))
    collection.aggregate(Match(predicate), pipelineOperators).map { result =>
      result.firstBatch.foldLeft(Map.empty[String, Map[String,Int]]) {
        (result, doc) => {
          log.debug(s"Docs created from dup search ${BSONDocument.pretty(doc)}")
          val _id = doc.getAs[Map[String, String]]("_id").get
          val count = doc.getAs[Int]("count").getOrElse(0)
          val key = _id.get(by).getOrElse("")
          // A group without the field value fails the future, naming the by key.
          val value = _id.getOrElse(field, throw new NoSuchElementException(s"No field found with key - $key"))
          val map = result.getOrElse(key, Map.empty[String,Int]) + (value -> count)
          result + (key -> map)
        }
      }
    }
  }

  /**
   * Runs one aggregation per field, concurrently. Each result pairs the field name with the values
   * that occur more than once and their counts; a value that is not a string is keyed by the field
   * name.
   */
  override def findDuplicates(fields: Seq[String], predicate: BSONDocument): Future[Seq[(JsValue, Map[String, Int])]] = {
    Future sequence (fields map { field =>
      val command = List(
        Group(BSONString("$" + field))("count" -> SumValue(1)),
        Match(BSONDocument("count" -> BSONDocument("$gt" -> 1)) ++
          BSONDocument("_id" -> BSONDocument("$ne" -> ""))),
        Sort(Ascending("count")))
      log.debug(s"Search duplicates using this command $command")
      collection.aggregate(Match(predicate), command).map { result =>
        val s = result.firstBatch.map { doc =>
          log.debug(s"Docs created from dup search ${BSONDocument.pretty(doc)}")
          (doc.getAs[String]("_id").getOrElse(field), doc.getAs[Int]("count").getOrElse(0))
        }
        (JsString(field), s.toMap)
      }
    })
  }

  def findEnum(query: BSONDocument): Enumerator[E] = {
    import reactivemongo.play.iteratees._

    log.trace(s"Query: ${BSONDocument.pretty(query)}")
    // Snapshot mode keeps a document from being returned twice when it moves during the scan.
    val c = collection.find(query).snapshot(true).cursor[E]()
    c.enumerator()
  }

  /**
   * One group over all matches (_id null) computes average<field> for each field. The stream holds
   * one map, or none when nothing matches; a missing average reads as 0.
   */
  override def statsArrayAverage(fields: Seq[String], predicate: BSONDocument): Future[Stream[Map[String, Double]]] = {
    val ops = fields map { field => (s"average$field" -> AvgField(field)) }
    val pipeLineOperators = List(Group(BSONNull)(ops: _*))
    log.trace(s"Search average array stats using this command $pipeLineOperators")
    collection.aggregate(Match(predicate), pipeLineOperators).map {
      _.firstBatch.map { doc =>
        fields.map { field =>
          (field -> doc.getAs[Double](s"average$field").getOrElse(0d))
        }.toMap
      }.toStream
    }
  }

  /**
   * A single group yields at most one document, so the sort has nothing to reorder. A null
   * average, e.g. from a field with no numbers, reads as 0.
   */
  override def statsAverage(field: String, predicate: BSONDocument): Future[Double] = {
    val command = List(
      Group(BSONNull)("average" -> AvgField(field)),
      Sort(Descending("average")))
    log.debug(s"Search average stats using this command $command")
    collection.aggregate(Match(predicate), command).map { result =>
        val s = result.firstBatch.map { doc => doc.getAs[Double]("average").getOrElse(0d) }
        s.headOption match {
          case Some(x) => x
          // No matching document gives a failed future with NoQueryResultsException.
          case _ => throw new NoQueryResultsException("No results w/ the given query filter.")
        }
      }
  }

  /**
   * The unwind runs before the predicate, so the predicate tests the unwound documents, each
   * holding one array element.
   */
  override def flattenArrayField(field: String, predicate: BSONDocument): Future[Stream[BSONDocument]] = {
    val command = List(Match(predicate))
    log.debug(s"Using this command ${command}.makeDocuments")
    collection.aggregate(UnwindField(field), command).map { _.firstBatch.toStream }
  }

  /**
   * Each row lists the group values in idField.toMap.keys order, then the count, largest count
   * first. Repeated names in idField keep only the last pair.
   */
  override def statsArrayField(arrayField: String, idField: Seq[(String, String)], predicate: BSONDocument): Future[Seq[List[JsValue]]] = {
    val pipelineOperators =
      List(Match(predicate), UnwindField(arrayField), GroupMulti(idField: _*)("count" -> SumValue(1)), Sort(Descending("count")))
    log.trace(s"Search stats using this command $pipelineOperators")
    collection.aggregate(
      Match(predicate),
      pipelineOperators).map {
        _.firstBatch.map { doc =>
          val _id = doc.getAs[BSONDocument]("_id").getOrElse(BSONDocument.empty)
          val fields = idField.toMap.keys.foldLeft(List.empty[JsValue]) {
            case (list, field) =>
              list :+ _id.get(field).map(BsonUtil.toJson(_)).getOrElse(JsString(""))
          }
          fields :+ (doc.get("count").map(BsonUtil.toJson(_)).getOrElse(JsNumber(0)))
        }
      }
  }

  def tail(query: BSONDocument, projection: Option[BSONDocument] = None)(implicit m: Materializer): _root_.akka.stream.scaladsl.Source[E, _] = {
    import reactivemongo.akkastream.cursorProducer
    val cursor = projection match {
      case Some(p) =>
        // Tailable with awaitData, which MongoDB allows only on capped collections; the Source
        // waits for new documents instead of completing.
        collection.find(query, p).options(QueryOpts().tailable.awaitData).cursor[E]()
      case None =>
        collection.find(query).options(QueryOpts().tailable.awaitData).cursor[E]()
    }
  
    cursor.documentSource()
  }

  /* UPDATE */
  override def update(query: BSONDocument, update: BSONDocument, upsert: Boolean = false, multi: Boolean = true): Future[Boolean] = {
    collection.update(
        query, 
        update,
        upsert = upsert, multi = multi) map {
      // Resolves to the driver's ok flag; a failed write fails the future.
      case result => result.ok
    }
  }

  /**
   * Same as update with multi = true and no upsert.
   */
  def bulkUpdate(query: BSONDocument, update: BSONDocument): Future[Boolean] = {
    collection.update(
        query, 
        update, 
        multi = true) map { case result => result.ok }
  }
  

  /**
   * Generates a new identifier.
   */
  protected def nextId: Future[ID] = {
    // A String id becomes a fresh ObjectId hex string, so idHandler.write later stores it as a
    // BSONObjectID.
    if (manifest[ID].runtimeClass.isAssignableFrom(classOf[String]))
      Future successful BSONObjectID.generate.stringify.as[ID]
    else if (manifest[ID].runtimeClass.isAssignableFrom(classOf[BSONObjectID]))
      Future successful BSONObjectID.generate.as[ID]
    else if (manifest[ID].runtimeClass.isAssignableFrom(classOf[Long])) {
      /* The latest generated ID is stored in the database, and a new ID is
         the latest one + 1 */
      try {
        // Counter collection "<collectionName>.next_id"; each issued number is a document there.
        val idCollection = db[BSONCollection](s"$collectionName.next_id")
        // Highest issued number, or 0 when empty, so the first id is 1.
        def fetchCurrent: Future[Long] = idCollection.find(BSONDocument.empty)
          .sort(BSONDocument(idField -> -1)).one[BSONDocument].map {
            case Some(doc) => doc.getAs[Long](idField).getOrElse(0l)
            case _ => 0l
          }

        // Inserting current + 1 claims that number. A duplicate-key error (code 11000) means
        // another caller took it, so the next number is tried. Example: two callers both read 5;
        // one gets 6, the other fails on 6 and gets 7.
        def fetchNext(current: Long): Future[Long] = (idCollection
          .insert(BSONDocument(idField -> (current + 1))) flatMap {
          case result if result.ok && 11000.equals(result.code) =>
            // duplicate key error, retry
            fetchNext(current + 1)
          case _ => Future successful (current + 1)
        }) recoverWith {
          case e: DatabaseException if e.code.getOrElse(-1) == 11000 =>
            // duplicate key error, retry
            fetchNext(current + 1)
        }

        fetchCurrent.flatMap(fetchNext(_).map(_.as[ID]))
      } catch {
        case e: Exception =>
          Future failed e
      }
    }
    else
      // Thrown synchronously, not as a failed future; save's catch converts it.
      throw new IllegalArgumentException("ID must be either Long, String or BSONObjectID")
  }
  
  /**
   * Snapshot cursor, as in findEnum, exposed as an Akka Source.
   */
  override def findSource(query: BSONDocument, projection: Option[BSONDocument])(implicit m: Materializer): _root_.akka.stream.scaladsl.Source[E, _] = {
    import reactivemongo.akkastream.cursorProducer
    log.trace(s"Query: ${BSONDocument.pretty(query)}")
    val cursor = projection match {
      case Some(p) =>
        collection.find(query, p).snapshot(true).cursor[E]()
      case None =>
        collection.find(query).snapshot(true).cursor[E]()
    }
  
    cursor.documentSource()
  }
}

object MongoDao {
  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.duration._

  /**
   * Without a "mongo" block the config is empty, so the defaults below apply.
   */
  private val config = Configuration(ConfigFactory.load()).getConfig("mongo").getOrElse(Configuration.empty)

  private val driver = new MongoDriver
  /**
   * "nodes" is a comma-separated host list. Without it, localhost is used. The connection opens on
   * first use, which waits once for a node, since connection.db fails until one is known.
   */
  private lazy val connection = {
    val opened = driver.connection(config.getString("nodes").map(_.split(",").toList).getOrElse(List("localhost")))
    // Blocks the first caller for up to a minute. Await.ready does not rethrow a failed lookup;
    // only a timeout throws.
    Await.ready(opened.database(defaultDb), 1.minute)
    opened
  }
  /**
   * Declared after connection, but connection is lazy, so this value is set before connection
   * reads it.
   */
  private val defaultDb = config.getString("defaultDb").getOrElse("locator")

  /**
   * When true, database() returns the "test" database for every name.
   */
  var test = false

  def getConnection: MongoConnection = connection

  /**
   * "default" maps to the configured defaultDb, or "locator"; any other name is used as given.
   */
  def database(name: String = "default"): DefaultDB = if (MongoDao.test) connection.db("test") else if (name == "default") connection.db(defaultDb) else connection.db(name)
}
