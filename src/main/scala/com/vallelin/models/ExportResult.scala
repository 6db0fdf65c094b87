/*
 * Holds the file identifiers from an export, with empty strings and None as defaults.
 */
package com.vallelin.models

import play.api.libs.json._

case class ExportResult(fileId: String = "", fileRefId: String = "", errorFileId: Option[String] = None)

object ExportResult {
  /**
   * Play derives the JSON reads and writes from the case class fields.
   */
  implicit val exportResultFormat: OFormat[ExportResult] = Json.format[ExportResult]
}
