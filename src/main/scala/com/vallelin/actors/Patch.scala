/*
 * Describes a field edit with an optional operation and editor, plus Play JSON Reads and Writes
 * that map each field to a key of the same name.
 */
package com.vallelin.actors

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Patch(field: String, value: String, op: Option[String] = None, editedBy: Option[String] = None)

object Patch {
  /**
   * Named op values; the Reads accepts any string for op, not only these.
   */
  val CROWD_SUGGESTION = "crowd_suggestion"
  val UPDATE = "update"
  val DELETE = "delete"

  implicit val reads: Reads[Patch] = (
    (JsPath \ "field").read[String] and
      (JsPath \ "value").read[String] and
      (JsPath \ "op").readNullable[String] and
      (JsPath \ "editedBy").readNullable[String]
    )(Patch.apply _)

  /**
   * None values for op or editedBy are left out of the JSON object rather than written as null.
   */
  implicit val writes: OWrites[Patch] = (
    (JsPath \ "field").write[String] and
      (JsPath \ "value").write[String] and
      (JsPath \ "op").writeNullable[String] and
      (JsPath \ "editedBy").writeNullable[String]
    )(unlift(Patch.unapply))
}
