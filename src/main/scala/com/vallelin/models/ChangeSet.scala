/*
 * Maps change records between case classes, Play JSON and ReactiveMongo BSON, in both directions.
 * A Change records one field's old and new string values. A ChangeSet groups a list of them with
 * the item reference, user, source, a hash string and a creation time, and FlattenChangeSet
 * carries a single Change in the same shape. JSON keys match the field names, while BSON stores
 * the id as an ObjectID under "_id" and the item reference under "_itemRefId". BSON reads are
 * lenient: absent strings become empty, absent options None and absent times the current time.
 */
package com.vallelin.models

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, _}
import reactivemongo.bson._

case class Change(field: String, from: String, to: String, `type`: Option[String] = None)

object Change {
  /**
   * Fallback used when a FlattenChangeSet document has no "changes" subdocument: three empty
   * strings and no type.
   */
  val empty = Change("", "", "")

  /**
   * A None type leaves the "type" key out of the output.
   */
  implicit val changeWriter = (
    (JsPath \ "field").write[String] and
    (JsPath \ "from").write[String] and
    (JsPath \ "to").write[String] and
    (JsPath \ "type").writeNullable[String])(unlift(Change.unapply))
  /**
   * field, from and to are required, and a missing or null "type" becomes None.
   */
  implicit val changeReader = (
    (JsPath \ "field").read[String] and
    (JsPath \ "from").read[String] and
    (JsPath \ "to").read[String] and
    (JsPath \"type").readNullable[String])(Change.apply _)

  implicit object bsonReaderChange extends BSONDocumentReader[Change] {
    /**
     * Never fails on absent keys: each missing string becomes "", so a document holding only field
     * "x" reads as Change("x", "", "", None).
     */
    def read(doc: BSONDocument) =
      Change(
        doc.getAs[String]("field").getOrElse(""),
        doc.getAs[String]("from").getOrElse(""),
        doc.getAs[String]("to").getOrElse(""),
        doc.getAs[String]("type")
      )
  }

  implicit object bsonWriterChange extends BSONDocumentWriter[Change] {
    /**
     * A None type leaves the "type" key out of the BSON document, matching what the JSON writer
     * does.
     */
    def write(c: Change) =
      BSONDocument(
        "field" -> c.field,
        "from" -> c.from,
        "to" -> c.to,
        "type" -> c.`type`
      )
  }
}

case class ChangeSet(
                      id: Option[String],
                      itemRefId: String,
                      mappedId: String,
                      `type`: Option[String],
                      source: Option[String],
                      user: String,
                      changes: List[Change],
                      changeHash: String,
                      created: DateTime)

object ChangeSet {
  import com.li.util.bson._
  /**
   * Writes "id" and "itemRefId" as plain JSON keys, unlike the "_id" and "_itemRefId" names the
   * BSON writer uses, and nests each Change through Change.changeWriter.
   */
  implicit val changeSetWriter = (
    (JsPath \ "id").writeNullable[String] and
    (JsPath \ "itemRefId").write[String] and
    (JsPath \ "mappedId").write[String] and
    (JsPath \ "type").writeNullable[String] and
    (JsPath \ "source").writeNullable[String] and
    (JsPath \ "user").write[String] and
    (JsPath \ "changes").write[List[Change]] and
    (JsPath \ "changeHash").write[String] and
    (JsPath \ "created").write[DateTime])(unlift(ChangeSet.unapply))
  implicit val changeSetReader = (
    (JsPath \ "id").readNullable[String] and
    (JsPath \ "itemRefId").read[String] and
    (JsPath \ "mappedId").read[String] and
    (JsPath \"type").readNullable[String] and
    (JsPath \ "source").readNullable[String] and
    (JsPath \ "user").read[String] and
    (JsPath \ "changes").read[List[Change]] and
    (JsPath \ "changeHash").read[String] and
    (JsPath \ "created").read[DateTime])(ChangeSet.apply _)

  /**
   * Shared by the BSON writer and reader so both use the same stored key names.
   */
  val idField = "_id"
  val dataRefIdField = "_itemRefId"

  implicit object bsonWriter extends BSONDocumentWriter[ChangeSet] {
    val changeWriter = Change.bsonWriterChange

    def write(c: ChangeSet) =
      BSONDocument(
        // an id that is not a valid object id is replaced by a fresh one
        idField -> c.id.map(i => BSONObjectID.parse(i).getOrElse(BSONObjectID.generate())),
        dataRefIdField -> c.itemRefId,
        "mappedId" -> c.mappedId,
        "type" -> c.`type`,
        "source" -> c.source,
        "user" -> c.user,
        "changes" -> c.changes.map(changeWriter.write(_)),
        "changeHash" -> c.changeHash,
        "created" -> c.created
      )
  }

  implicit object bsonReader extends BSONDocumentReader[ChangeSet] {
    def read(doc: BSONDocument) = {
      ChangeSet(
        doc.getAs[BSONObjectID](idField).map(_.stringify),
        doc.getAs[String](dataRefIdField).getOrElse(""),
        doc.getAs[String]("mappedId").getOrElse(""),
        doc.getAs[String]("type"),
        doc.getAs[String]("source"),
        doc.getAs[String]("user").getOrElse(""),
        doc.getAs[BSONArray]("changes").map { d =>
          // Every array element is cast to a document, so a non-document element throws
          // ClassCastException rather than being skipped.
          d.values.toList.map { c =>
            Change.bsonReaderChange.read(c.asInstanceOf[BSONDocument]) }
        }.getOrElse(List.empty),
        doc.getAs[String]("changeHash").getOrElse(""),
        doc.getAs[DateTime]("created").getOrElse(DateTime.now)
      )
    }
  }
}

abstract class ChangeType(val name: String)

object ChangeType {
  val MODIFY: String = "modify"
  val DELETE: String = "delete"
  val ADD: String = "add"
}

abstract class ChangeSource(val name: String)

object ChangeSource {
  val FILE: String = "file"
  val BULK: String = "bulk"
  val PIN_PLACEMENT: String = "pin_placement"
  val MANUAL: String = "manual"
  val REVERT: String = "revert"
  val MAPPING: String = "mapping"
}

object ChangeHashGenerator {
  /**
   * Each call returns a new ObjectID rendered as 24 hex characters; the value does not depend on
   * any change content.
   */
  def generate() = BSONObjectID.generate().stringify
}

case class FlattenChangeSet(
                      id: Option[String],
                      itemRefId: String,
                      mappedId: String,
                      `type`: Option[String],
                      source: Option[String],
                      user: String,
                      changes: Change,
                      changeHash: String,
                      created: DateTime)

object FlattenChangeSet {
  import com.li.util.bson._

  /**
   * Same JSON shape as ChangeSet, except "changes" holds one Change object instead of an array;
   * the Change formats are passed explicitly.
   */
  implicit val changeSetWriter = (
    (JsPath \ "id").writeNullable[String] and
    (JsPath \ "itemRefId").write[String] and
    (JsPath \ "mappedId").write[String] and
    (JsPath \ "type").writeNullable[String] and
    (JsPath \ "source").writeNullable[String] and
    (JsPath \ "user").write[String] and
    (JsPath \ "changes").write[Change](Change.changeWriter) and
    (JsPath \ "changeHash").write[String] and
    (JsPath \ "created").write[DateTime])(unlift(FlattenChangeSet.unapply))
  implicit val changeSetReader = (
    (JsPath \ "id").readNullable[String] and
      (JsPath \ "itemRefId").read[String] and
      (JsPath \ "mappedId").read[String] and
      (JsPath \"type").readNullable[String] and
      (JsPath \ "source").readNullable[String] and
      (JsPath \ "user").read[String] and
      (JsPath \ "changes").read[Change](Change.changeReader) and
      (JsPath \ "changeHash").read[String] and
      (JsPath \ "created").read[DateTime])(FlattenChangeSet.apply _)

  val idField = "_id"
  val dataRefIdField = "_itemRefId"

  implicit object bsonReader extends BSONDocumentReader[FlattenChangeSet] {
    def read(doc: BSONDocument) = {
      FlattenChangeSet(
        doc.getAs[BSONObjectID](idField).map(_.stringify),
        doc.getAs[String](dataRefIdField).getOrElse(""),
        doc.getAs[String]("mappedId").getOrElse(""),
        doc.getAs[String]("type"),
        doc.getAs[String]("source"),
        doc.getAs[String]("user").getOrElse(""),
        doc.getAs[Change]("changes")(Change.bsonReaderChange).getOrElse(Change.empty),
        doc.getAs[String]("changeHash").getOrElse(""),
        doc.getAs[DateTime]("created").getOrElse(DateTime.now)
      )
    }
  }
}
