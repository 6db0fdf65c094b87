/*
 * Holds an error as three strings and supplies implicit codecs for it, Play JSON reads and writes
 * plus ReactiveMongo BSON reader and writer. All four codecs use the same keys, error, field and
 * msg, so a value converts between JSON and BSON without renaming.
 */
package com.vallelin.models

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}
import reactivemongo.bson.{BSONDocument, BSONDocumentReader, BSONDocumentWriter}

case class Error(
                  error: String,
                  field: String,
                  msg: String
                )

object Error {

  /**
   * unlift turns the Option-returning unapply into the plain function that the combined writes
   * builder needs.
   */
  implicit val errorWriter = (
    (JsPath \ "error").write[String] and
      (JsPath \ "field").write[String] and
      (JsPath \ "msg").write[String]
    ) (unlift(Error.unapply))

  implicit val errorReader: Reads[Error] = (
    (JsPath \ "error").read[String] and
      (JsPath \ "field").read[String] and
      (JsPath \ "msg").read[String]
    ) (Error.apply _)

  implicit object bsonReader extends BSONDocumentReader[Error] {
    /**
     * A missing or non-string key becomes an empty string instead of failing the read.
     */
    def read(doc: BSONDocument): Error =
      Error(
        doc.getAs[String]("error").getOrElse(""),
        doc.getAs[String]("field").getOrElse(""),
        doc.getAs[String]("msg").getOrElse("")
      )
  }

  implicit object bsonWriter extends BSONDocumentWriter[Error] {
    def write(error: Error): BSONDocument =
      BSONDocument(
        "error" -> error.error,
        "field" -> error.field,
        "msg" -> error.msg
      )
  }

}
