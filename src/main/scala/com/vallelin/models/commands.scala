/*
 * Models commands as a name plus string arguments that act on an Item: transformation commands
 * return a changed item and validation commands return the checked item. The base classes return
 * the item unchanged, the rule subclasses throw UnsupportedOperationException, and
 * SetVerificationCommand sets the item's verified flag from its arguments. The companion codecs
 * read and write only name and arguments, so decoding always builds the base case class, never a
 * subclass.
 */
package com.vallelin.models

import play.api.libs.json.{JsPath, OWrites, Reads}
import reactivemongo.bson.{BSONDocument, BSONDocumentWriter, BSONDocumentReader}
import play.api.libs.functional.syntax._
import play.api.Logger
import com.li.util.bson._

case class TransformationCommand(name: String, arguments: Map[String, String]) {
  def transform(item: Item): Item = item
  /**
   * Protected so subclasses can log, and named after the runtime class, so a
   * SetVerificationCommand logs under its own class name.
   */
  protected val log = Logger(this.getClass)
}

class RuleTransformationCommand(override val name: String, override val arguments: Map[String, String]) extends TransformationCommand(name, arguments) {
  override def transform(item: Item):Item = throw new UnsupportedOperationException(s"$name is a rules transformation. They go through the rules engine")
}

class SetVerificationCommand(override val name: String, override val arguments: Map[String, String]) extends TransformationCommand(name, arguments) {
  /**
   * Example: verified -> "true" (any letter case, per String.toBoolean) yields a copy with
   * verified = true; "yes" fails the Try and becomes IllegalArgumentException; an absent key
   * raises IllegalStateException.
   */
  override def transform(item: Item):Item = arguments.get("verified") match {
    case Some(v) =>
      scala.util.Try { item.copy(verified = v.toBoolean) } match {
        case scala.util.Success(i) =>
          log.debug(s"The item when verified $item")
          i
        case scala.util.Failure(_) => throw new IllegalArgumentException("verified not a valid boolean value.")
      }
    case None => throw new IllegalStateException("Must provide verified argument.")
  }
}

class RuleValidationCommand(override val name: String, override val arguments: Map[String, String]) extends ValidationCommand(name, arguments) {
  override def validate(item:Item):Item = throw new UnsupportedOperationException(s"$name is a rules transformation. They go through the rules engine")
}

case class ValidationCommand(name: String, arguments: Map[String, String]){
  def validate(item: Item): Item = item
}

object TransformationCommand {
  /**
   * Both fields are required, and every value under arguments must be a JSON string, or the read
   * fails.
   */
  implicit val reads: Reads[TransformationCommand] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "arguments").read[Map[String, String]]
    )(TransformationCommand.apply _)

  implicit val writes: OWrites[TransformationCommand] = (
    (JsPath \ "name").write[String] and
      (JsPath \ "arguments").write[Map[String, String]]
    )(unlift(TransformationCommand.unapply))

  implicit object bsonReader extends BSONDocumentReader[TransformationCommand] {
    def read(doc: BSONDocument): TransformationCommand =
      // Missing fields fall back to an empty name and an empty map instead of failing the read.
      TransformationCommand(
        doc.getAs[String]("name").getOrElse(""),
        doc.getAs[Map[String, String]]("arguments").getOrElse(Map.empty)
      )
  }

  implicit object bsonWriter extends BSONDocumentWriter[TransformationCommand] {
    def write(tc: TransformationCommand): BSONDocument =
      BSONDocument(
        "name" -> tc.name,
        "arguments" -> tc.arguments
      )
  }
}


object ValidationCommand {
  implicit val reads: Reads[ValidationCommand] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "arguments").read[Map[String, String]]
    )(ValidationCommand.apply _)

  implicit val writes: OWrites[ValidationCommand] = (
    (JsPath \ "name").write[String] and
      (JsPath \ "arguments").write[Map[String, String]]
    )(unlift(ValidationCommand.unapply))
}
