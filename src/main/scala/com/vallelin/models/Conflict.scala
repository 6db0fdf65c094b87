/*
 * Holds a field, its value and a type string, with an optional id and a creation time, and
 * converts it to and from JSON through Play macros and to and from BSON for ReactiveMongo.
 */
package com.vallelin.models

import org.joda.time.DateTime
import play.api.libs.json.Json
import reactivemongo.bson.{BSONDocument, BSONDocumentReader, BSONDocumentWriter}
import com.li.util.bson._

case class Conflict(
                   field: String,
                   value: String,
                   `type`: String,
                   id: Option[String] = None,
                   created: DateTime = DateTime.now) {}

object Conflict {
  val empty = Conflict("", "", "")

  implicit val conflictWriter = Json.writes[Conflict]
  implicit val conflictReader = Json.reads[Conflict]

  implicit object bsonReader extends BSONDocumentReader[Conflict] {
    def read(doc: BSONDocument): Conflict = {
      // Absent strings become empty and an absent "created" becomes the read time, so re-reading
      // such a document gives a new timestamp each time.
      Conflict(
        doc.getAs[String]("field").getOrElse(""),
        doc.getAs[String]("value").getOrElse(""),
        doc.getAs[String]("type").getOrElse(""),
        doc.getAs[String]("id"),
        doc.getAs[DateTime]("created").getOrElse(DateTime.now)
      )
    }
  }

  implicit object bsonWriter extends BSONDocumentWriter[Conflict] {
    def write(conflict: Conflict): BSONDocument = BSONDocument(
      "id" -> conflict.id,
      "field" -> conflict.field,
      "value" -> conflict.value,
      "type" -> conflict.`type`,
      "created" -> conflict.created
    )
  }
}
