/*
 * Converts a conflict configuration of optional bypass field names and a bypass-all flag to and
 * from Play JSON and ReactiveMongo BSON, using the same keys in both formats.
 */
package com.vallelin.models

import play.api.libs.json._
import reactivemongo.bson.{BSONDocument, BSONDocumentReader, BSONDocumentWriter}

case class ConflictConfiguration(byPassFields:Option[Seq[String]],
                                 byPassAll:Option[Boolean]=None)

object ConflictConfiguration {

  /**
   * The macro formats treat both Option fields as nullable, so a missing key reads as None.
   */
  implicit val writer = Json.writes[ConflictConfiguration]
  implicit val reader = Json.reads[ConflictConfiguration]

  implicit object bsonReader extends BSONDocumentReader[ConflictConfiguration] {
    def read(doc: BSONDocument) =
      ConflictConfiguration(
        byPassFields = doc.getAs[Seq[String]]("byPassFields"),
        byPassAll = doc.getAs[Boolean]("byPassAll")
      )
  }

  implicit object bsonWriter extends BSONDocumentWriter[ConflictConfiguration] {
    def write(config: ConflictConfiguration) = BSONDocument(
      "byPassFields" -> config.byPassFields,
      "byPassAll" -> config.byPassAll
    )
  }

}
