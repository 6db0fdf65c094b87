/*
 * Holds one data row (Item) with its edits, validation state, location and metadata, and a DAO
 * that stores such rows in MongoDB. Edits arrive as Patch lists that applyPatch folds over the
 * item, each step returning a new copy. The companion object supplies Play JSON and ReactiveMongo
 * BSON codecs, and the BSON pair passes every item through MongoUtil's dot-notation decode and
 * encode. ItemDao keeps one collection per refId, sets up its indexes, rebuilds a text index over
 * chosen fields, and offers id or text search, geospatial queries with capped limits, and removal
 * of one apiIds key.
 */
package com.vallelin.models

import com.li.util.json.{ Implicits, JsonUtil }
import com.li.util.MongoDao
import com.li.util.bson.{ dateTimeHandler, mapOfAnyHandler, mapOfStringsHandler }
import com.vallelin.actors.{ ConflictMessage, Patch, RemoveConflictByField, RemoveConflictById }
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.functional.syntax._
import reactivemongo.api.DefaultDB
import reactivemongo.api.indexes.{ IndexType, Index }
import com.vallelin.util.MongoUtil
import reactivemongo.bson._
import scala.collection.immutable.SortedMap
import scala.concurrent.Future
import scala.util.matching.Regex
import javax.inject.Inject
import scala.util.{ Failure, Success, Try }
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.api.ReadPreference

case class Item(id: Option[String],
  refId: String,
  fields: Map[String, String],
  errors: Set[Error] = Set.empty,
  suggestions: Set[RuleSuggestion] = Set.empty,
  conflicts: Set[Conflict] = Set.empty,
  created: DateTime = DateTime.now(),
  lastUpdated: Option[DateTime] = None,
  verified: Boolean = false,
  pins: Option[Map[String, Pin]] = None,
  compareStatus: Option[Seq[CompareStatus]] = None,
  metaData: Option[Map[String, Any]] = None,
  loc: Option[Seq[Double]] = None,
  apiIds: Option[Map[String, String]] = None,
  crowdSourceKey: Option[String] = None,
  changeHash: Option[String] = None) {

  /**
   * Patches are applied in list order, each to the result of the previous one, so a later patch to
   * the same field wins. A "crowd_suggestion" op only records a suggestion and leaves the field
   * unchanged. Every other patch has its value trimmed first, so [name -> " Cafe "] stores "Cafe".
   * editedBy is used only for suggestions.
   */
  def applyPatch(patch: List[Patch], editedBy: String = ""): Item = patch.foldLeft(this)((result, _patch) => {
    if ("crowd_suggestion" == _patch.op.getOrElse(""))
      handleSuggestion(_patch, result, editedBy)
    else
      handlePatch(result, _patch.copy(value = _patch.value.trim))
  })

  // Adds a crowd sourced suggestion for the patched field to the given item.
  private def handleSuggestion(patch: Patch, item: Item, editedBy: String): Item = {
    // Crowd suggestions are always recorded as found, and their value is stored untrimmed because
    // trimming happens only on the patch path.
    val isFound = true
    item.copy(suggestions = item.suggestions + RuleSuggestion("crowd", "CrowdSourceSuggestion", Map(patch.field -> Seq(patch.value)), isFound, Option(editedBy)))
  }

  /**
   * Fields named workbench.* write to dedicated item properties. Any other name updates fields
   * only when that key already exists.
   */
  private def handlePatch(result: Item, _patch: Patch): Item = {
    _patch.field match {
      case "workbench.verified" =>
        // Scala's toBoolean accepts only "true" or "false", ignoring case. Anything else aborts
        // the whole applyPatch call with this exception.
        val verified = Try(_patch.value.toBoolean).getOrElse(throw new IllegalArgumentException(s"Unable to save to verified field, value '${_patch.value} is not a boolean"))
        result.copy(verified = verified)

      case "workbench.loc" =>
        // The first two comma-separated parts become loc in the order given, and any further parts
        // are ignored. For example, "-73.9,40.7" gives Seq(-73.9, 40.7). Fewer than two parts or a
        // non-number throws.
        val loc = Try {
          val coordinates = _patch.value.split(",")
          Seq(coordinates(0).toDouble, coordinates(1).toDouble)
        }.getOrElse(throw new IllegalArgumentException(s"Unable to save to loc field, value '${_patch.value} is not formatted correctly"))
        // Marking accuracy as MANUAL is what makes saveLoc later leave this location alone instead
        // of recomputing it from the lat/long fields.
        val addManualAccuracy = result.metaData.map(_ + (DataType.GEOCODE_ACCURACY -> "MANUAL"))
          .getOrElse(Map(DataType.GEOCODE_ACCURACY -> "MANUAL"))
        result.copy(loc = Option(loc), metaData = Option(addManualAccuracy))

      // Any string is accepted here, including an empty one.
      case "workbench.crowdSourceKey" => result.copy(crowdSourceKey = Option(_patch.value))

      case _ =>
        result.fields.get(_patch.field) match {
          case Some(f) =>

            val newFields = result.fields + (_patch.field -> _patch.value)
            // find any matching conflicts and automatically remove them
            val appliedConflicts = result.conflicts.find(c => c.field == _patch.field && c.value == _patch.value) match {
              // Only one conflict is removed: the first with this exact field and new value.
              // Conflicts on the same field with other values remain.
              case Some(conflict) => result.copy(fields = newFields, conflicts = result.conflicts - conflict) //remove the conflict
              case None => result.copy(fields = newFields)
            }
            // Automatically remove the error from the item upon patch application
            val appliedErrors = appliedConflicts.errors.find(_.field == _patch.field) match {
              case Some(error) => appliedConflicts.copy(errors = appliedConflicts.errors - error)
              case None => appliedConflicts
            }

            // Automatically remove any suggestions for the field from the item upon patch application
            appliedErrors.suggestions.filter(_.fields.keySet.contains(_patch.field)) match {
              case found if found.nonEmpty =>
                val newSuggestions = appliedErrors.suggestions -- found
                // Remove the key being patched from each of them
                val finalSuggestions = newSuggestions ++ found.map(suggestion => suggestion.copy(fields = suggestion.fields - _patch.field))
                if (finalSuggestions.forall(_.fields.isEmpty)) {
                  appliedErrors.copy(suggestions = Set.empty)
                } else {
                  appliedErrors.copy(suggestions = finalSuggestions)
                }
              case _ => appliedErrors
            }

          // A patch to a field the item doesn't already have is dropped without error.
          case None => result
        }
    }
  }

  /**
   * Supports removing conflicts from an item by field or by conflict id.
   */
  def removeConflict(msg: ConflictMessage): Item = {
    msg match {
      case RemoveConflictByField(_, _, field, _) => this.copy(conflicts = this.conflicts.filterNot(_.field == field))

      // Removal by id keeps conflicts that don't satisfy the id check. Removal by field drops
      // every conflict on that field.
      case RemoveConflictById(_, _, cId, _) => this.copy(conflicts = this.conflicts.filterNot(_.id.contains(cId)))

    }

  }

  /**
   * Updates the location from the given latitude and longitude fields.
   * Manually placed items instead get those fields re-applied as patches.
   */
  def saveLoc( latField: Option[String], longField: Option[String]): Item = {
    // Behaviour depends on the accuracy flag that handlePatch sets when loc is patched manually.
    metaData.getOrElse(Map.empty)
      .get(DataType.GEOCODE_ACCURACY) match {
        case Some("MANUAL") =>
          val lat = latField.flatMap(l => fields.get(l))
          val lon = longField.flatMap(l => fields.get(l))
          (lat, lon) match {
            // Re-applying the current values rewrites the fields with their trimmed selves and
            // clears their matching conflicts, errors and suggestions. latField.get is reached
            // only when lat was found, so latField is defined.
            case (Some(lat), Some(lon)) => applyPatch(List(Patch(latField.get, lat), Patch(longField.get, lon)))
            case _ => this
          }
        //If we weren't manually placed then attempt to update standard loc
        case _ => {
          // A location is recomputed only when the item already has one. With loc None the result
          // stays None.
          val point = loc.flatMap(p => {
            val lat = latField.flatMap(l => fields.get(l))
            val lon = longField.flatMap(l => fields.get(l))
            (lat, lon) match {
              // Stored as [longitude, latitude] to match the Geo2D index and the $near and $box
              // queries. For example, lat "40.7" and lon "-73.9" give Seq(-73.9, 40.7). An
              // unparsable value clears loc, while a missing field keeps the old point.
              case (Some(lat), Some(lon)) => Try(Some(Seq(lon.toDouble, lat.toDouble))).getOrElse(None)
              case _ => Option(p)
            }
          })
          this.copy(loc = point)
        }
      }
  }

  /**
   * Adds or replaces one metaData key, creating the map when metaData is None. For example, item
   * ++ ("score" -> 3).
   */
  def ++(kv: (String, Any)) = metaData match {
    case None => copy(metaData = Some(Map.empty[String, Any] + kv))
    case Some(_) => copy(metaData = metaData.map(md => md + kv))
  }

}

case class PotentialItem(item: Item, isBaseline: Boolean = false, changes: List[Change] = List())

object Item {
  /**
   * A blank item with no id, an empty refId and no fields.
   */
  val empty = Item(None, "", Map.empty[String, String])
  val idField = "_id"
  val dataRefField = "refId"
  val ERRORS_FIELD: String = "errors"
  val PINS_FIELD: String = "pins"
  val COMPARE_STATUS_FIELD: String = "compareStatus"
  val CONFLICTS_FIELD: String = "conflicts"
  val SUGGESTIONS_FIELD: String = "suggestions"
  /**
   * Top-level keys whose values are collections. Pins are not among them.
   */
  val ARRAY_FIELDS = Seq(ERRORS_FIELD,CONFLICTS_FIELD,COMPARE_STATUS_FIELD,SUGGESTIONS_FIELD)

  /**
   * Converts each value with JsonUtil.makeJsonValue. itemWriter uses it for fields, since
   * Map[String, String] widens to Map[String, Any], and for metaData.
   */
  implicit val mapStringAnyWrites = new Writes[Map[String, Any]] {
    def writes(m: Map[String, Any]): JsValue = JsObject(m.map { kv => kv._1 -> JsonUtil.makeJsonValue(kv._2) })
  }

  /**
   * Unlike the BSON reader, this requires errors, suggestions, conflicts, created and verified to
   * be present, so JSON without them fails to validate instead of getting defaults.
   */
  implicit val itemReader: Reads[Item] = (
    (JsPath \ "id").readNullable[String] and
    (JsPath \ "refId").read[String] and
    (JsPath \ "fields").read[Map[String, String]](Implicits.stringMapReads) and
    (JsPath \ "errors").read[Set[Error]] and
    (JsPath \ "suggestions").read[Set[RuleSuggestion]] and
    (JsPath \ "conflicts").read[Set[Conflict]] and
    (JsPath \ "created").read[DateTime](Implicits.dateFormat) and
    (JsPath \ "lastUpdated").readNullable[DateTime](Implicits.dateFormat) and
    (JsPath \ "verified").read[Boolean] and
    (JsPath \ "pins").readNullable[Map[String, Pin]] and
    (JsPath \ "compareStatus").readNullable[Seq[CompareStatus]] and
    (JsPath \ "metaData").readNullable[Map[String, Any]](Implicits.anyMapReads) and
    (JsPath \ "loc").readNullable[Seq[Double]] and
    (JsPath \ "apiIds").readNullable[Map[String, String]](Implicits.stringMapReads) and
    (JsPath \ "crowdSourceKey").readNullable[String] and
    (JsPath \ "changeHash").readNullable[String])(Item.apply _)

  /**
   * Writes the same keys that itemReader reads, so an item written here can be read back by it.
   */
  implicit val itemWriter: OWrites[Item] = (
    (JsPath \ "id").writeNullable[String] and
    (JsPath \ "refId").write[String] and
    (JsPath \ "fields").write[Map[String, Any]] and
    (JsPath \ "errors").write[Set[Error]] and
    (JsPath \ "suggestions").write[Set[RuleSuggestion]] and
    (JsPath \ "conflicts").write[Set[Conflict]] and
    (JsPath \ "created").write[DateTime](Implicits.dateFormat) and
    (JsPath \ "lastUpdated").writeNullable[DateTime](Implicits.dateFormat) and
    (JsPath \ "verified").write[Boolean] and
    (JsPath \ "pins").writeNullable[Map[String, Pin]](Writes.mapWrites(Pin.jsonFormat)) and
    (JsPath \ "compareStatus").writeNullable[Seq[CompareStatus]] and
    (JsPath \ "metaData").writeNullable[Map[String, Any]] and
    (JsPath \ "loc").writeNullable[Seq[Double]] and
    (JsPath \ "apiIds").writeNullable[Map[String, String]] and
    (JsPath \ "crowdSourceKey").writeNullable[String] and
    (JsPath \ "changeHash").writeNullable[String])(unlift(Item.unapply))

  /**
   * Reads every element as a Pin document into a SortedMap, which keeps pins ordered by key. A
   * non-document element fails the cast.
   */
  implicit object mapOfPinsHandler extends BSONReader[BSONDocument, Map[String, Pin]] with BSONWriter[Map[String, Pin], BSONDocument] {
    def read(bson: BSONDocument): SortedMap[String, Pin] = {
      SortedMap(bson.elements.map {
        element  =>
          element.name -> Pin.bsonReaderPin.read(element.value.asInstanceOf[BSONDocument])
      }.toList: _*)
    }
    def write(t: Map[String, Pin]): BSONDocument = BSONDocument(t.map { case (k, v) => k -> Pin.bsonWriterPin.write(v) })
  }

  /**
   * This reader is lenient: missing keys fall back to empty values, false or the current time for
   * created. The _id ObjectID is turned into its hex string form.
   */
  implicit object bsonReader extends BSONDocumentReader[Item] {
    def read(doc: BSONDocument) =
      MongoUtil.decodeDotNotation(Item(doc.getAs[BSONObjectID](Item.idField).map(_.stringify),
        doc.getAs[String](Item.dataRefField).getOrElse(""),
        doc.getAs[Map[String, String]]("fields").getOrElse(Map.empty),
        doc.getAs[Set[Error]]("errors").getOrElse(Set.empty),
        doc.getAs[Set[RuleSuggestion]]("suggestions").getOrElse(Set.empty),
        doc.getAs[Set[Conflict]]("conflicts").getOrElse(Set.empty),
        doc.getAs[DateTime]("created").getOrElse(DateTime.now()),
        doc.getAs[DateTime]("lastUpdated"),
        doc.getAs[Boolean]("verified").getOrElse(false),
        doc.getAs[Map[String, Pin]]("pins"),
        doc.getAs[Seq[CompareStatus]]("compareStatus"),
        doc.getAs[Map[String, Any]]("metaData"),
        doc.getAs[Seq[Double]]("loc"),
        doc.getAs[Map[String, String]]("apiIds"),
        doc.getAs[String]("crowdSourceKey"),
        doc.getAs[String]("changeHash")
      ))
  }

  implicit object bsonWriter extends BSONDocumentWriter[Item] {
    def write(i: Item): BSONDocument = {
      // Keys are encoded before being written, and bsonReader decodes them after reading, so the
      // two must stay paired.
      val item = MongoUtil.encodeDotNotation(i)
      // The id is written under both _id and "id". An id that isn't valid ObjectID hex is replaced
      // by a newly generated one. lastUpdated is always set to the write time, ignoring
      // item.lastUpdated.
      BSONDocument(
        Item.idField -> item.id.map(i => BSONObjectID.parse(i).getOrElse(BSONObjectID.generate())),
        "id" -> item.id.map(i => BSONObjectID.parse(i).getOrElse(BSONObjectID.generate())),
        Item.dataRefField -> item.refId,
        "fields" -> item.fields,
        "errors" -> item.errors,
        "suggestions" -> item.suggestions,
        "conflicts" -> item.conflicts,
        "pins" -> item.pins,
        "compareStatus" -> item.compareStatus,
        "lastUpdated" -> DateTime.now,
        "created" -> item.created,
        "verified" -> item.verified,
        "metaData" -> item.metaData,
        "loc" -> item.loc,
        "apiIds" -> item.apiIds,
        "crowdSourceKey" -> item.crowdSourceKey,
        "changeHash" -> item.changeHash
      )
    }
  }
}

/**
 * Provides data access methods for manipulating all [[com.vallelin.models.Item]]s.
 */
class ItemDao @Inject() (db: DefaultDB, val refId: String) extends MongoDao[String, Item](db) {

  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Each refId gets its own collection; for example, refId "42" uses "items42".
   */
  val collectionName: String = s"items${refId}"

  override val idField: String = "_id"

  /**
   * Used as a pattern extractor, so it must match the whole query string, for example
   * "id:5f1a...".
   */
  private val ID_QUERY_PATTERN: Regex = "id:(.+)".r
  val dataRefField: String = "refId"

  override implicit def bsonReader: BSONDocumentReader[Item] = Item.bsonReader
  override implicit def bsonWriter: BSONDocumentWriter[Item] = Item.bsonWriter

  /**
   * All index requests run concurrently, and the combined Future is discarded, so callers aren't
   * told whether the indexes exist yet.
   */
  override def ensureIndex(collection: BSONCollection): Unit = Future.sequence(Seq(
    collection.indexesManager.ensure(Index(Seq("loc" -> IndexType.Geo2D), background = true)),
    collection.indexesManager.ensure(Index(Seq(dataRefField -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("apiIds" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("crowdSourceKey" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("metaData.score" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("errors" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("compareStatus" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("conflicts" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("suggestions" -> IndexType.Ascending), background = true)),
    collection.indexesManager.ensure(Index(Seq("_id" -> IndexType.Ascending, "errors" -> IndexType.Ascending), background = true))))

  /**
   * Deletes the existing text search index and creates a new one.
   *
   * @return A future containing whether the operation was successfully acknowledged or not.
   */
  def textSearchIndex(fields: List[String]): Future[Boolean] = {

    // Index each field dynamically
    val searchIndices: List[(String, IndexType)] = fields map { field => s"fields.${field}" -> IndexType.Text }

    // A failed drop, such as when no index exists yet, is logged and mapped to -1, so creation
    // still runs. The new text index covers fields.<name> for each given field.
    val f = collection.indexesManager.drop("wb.TextIndex") recover {
      case t => log.error(s"Unable to delete wb.TextIndex for collection - $refId"); -1
    } flatMap {
      i => collection.indexesManager.create(Index(searchIndices, Some("wb.TextIndex"), background = true)) map { _.ok }
    }

    // The outcome is only logged here. Callers receive the same future and see the acknowledgement
    // flag or the failure themselves.
    f onComplete {
      case Success(b) => log.warn(s"Creating text index search operation passed by back ${b}")
      case Failure(e) => log.error(s"Unable to set the text search index -  ${e.getMessage}")
    }
    f
  }

  /**
   * Searches items and counts all matches.
   *
   * @param query The query term.
   * This can either be a general text query, or can be in the form id:itemId
   * The latter is used when we want to return a single item.
   * In this case, the id is converted into a BSONObjectID.
   */
  override def searchWithCount(query: String, offset: Int = 0, limit: Option[Int], projection: Option[BSONDocument],
    sortBy: BSONDocument = BSONDocument.empty, permissionFilter: BSONDocument = BSONDocument.empty): Future[(List[Item], Int)] = {

    log.debug(s"Searching for items with\n\tOffset: $offset\tLimit: $limit\tQuery: $query")
    // "id:<hex>" becomes an exact _id lookup. Invalid hex throws here, synchronously, before any
    // query runs.
    val q = query match {
      case ID_QUERY_PATTERN(id) => BSONDocument(idField -> BSONObjectID.parse(id).getOrElse(throw new IllegalStateException(s"Cannot produce a bson object id from $id")))
      // Every other string is a $text search, which needs the index built by textSearchIndex.
      case query => BSONDocument("$text" -> BSONDocument("$search" -> query))
    }
    log.debug(s"Searching with query ${BSONDocument.pretty(q)}")

    // The count runs after find, with the same filter but without offset or limit, so it is the
    // total number of matches for paging.
    for {
      items <- find(q ++ permissionFilter, offset, limit, projection, sortBy)
      count <- count(q ++ permissionFilter)
    } yield (items, count)
  }

  def advancedSearch(query: BSONDocument, offset: Int, limit: Option[Int],
    sortBy: BSONDocument = BSONDocument.empty, projections: Option[BSONDocument] = None) = find(query, offset, limit, projections, sortBy, ReadPreference.nearest)

  // Returns at most 50 items (25 by default) near the given point.
  override def findNear(long: Double, lat: Double, maxDistance: Option[Double], minDistance: Option[Double],
    predicate: BSONDocument = BSONDocument.empty, limit: Option[Int]): Future[List[Item]] = {

    // Distance bounds are added to the $near clause only when given.
    val maxDist = maxDistance.map(m => BSONDocument("$maxDistance" -> m)).getOrElse(BSONDocument.empty)
    val minDist = minDistance.map(m => BSONDocument("$minDistance" -> m)).getOrElse(BSONDocument.empty)

    // $near takes a legacy [long, lat] pair, matching the order stored in loc.
    val query = BSONDocument("loc" -> (BSONDocument("$near" -> BSONArray(long, lat)) ++ maxDist ++ minDist)) ++ predicate

    // For example, limit None gives 25, Some(80) gives 50 and Some(10) gives 10.
    super.find(query, limit = Option(scala.math.min(limit.getOrElse(25), 50)))
  }

  // Returns at most 100 items inside the given box.
  override def findWithinBoundingBox(bottomLeftLongitude: Double, bottomLeftLatitude: Double,
    topRightLongitude: Double, topRightLatitude: Double,
    predicate: BSONDocument = BSONDocument.empty, limit: Option[Int]): Future[List[Item]] = {

    val query = BSONDocument(
      "loc" ->
        BSONDocument("$geoWithin" ->
          BSONDocument("$box" ->
            BSONArray(
              BSONArray(bottomLeftLongitude, bottomLeftLatitude),
              BSONArray(topRightLongitude, topRightLatitude))))) ++ predicate
    // For example, a missing limit gives 100, and Some(500) is cut to 100.
    super.find(query, limit = Option(scala.math.min(limit.getOrElse(100), 100)))
  }

  // Returns at most 100 items inside the given multi polygon.
  override def findWithinPolygon(polygon: Seq[Seq[Seq[Double]]],
    predicate: BSONDocument = BSONDocument.empty,
    limit: Option[Int]): Future[List[Item]] = {

    // Each point keeps its first two numbers as [long, lat], and further numbers are dropped. A
    // point with fewer than two numbers throws.
    val points = polygon.map(ring => ring.map(point => BSONArray(BSONDouble(point.head), BSONDouble(point(1)))))
    val query = BSONDocument(
      "loc" ->
        BSONDocument("$geoWithin" ->
          BSONDocument("$geometry" ->
            BSONDocument(
              "type" -> "MultiPolygon",
              "coordinates" -> BSONArray(points))))) ++ predicate

    super.find(query, limit = Option(scala.math.min(limit.getOrElse(100), 100)))
  }

  def clearApi(query: BSONDocument, thirdParty: String): Future[Boolean] = {
    // $unset removes the apiIds entry for thirdParty from documents matching query. MongoDB
    // ignores the "1" value.
    update(query, BSONDocument("$unset" -> BSONDocument(s"apiIds.$thirdParty" -> "1")))
  }
}
