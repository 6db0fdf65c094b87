/*
 * Models file options and derives Play JSON conversion for them.
 */
package com.vallelin.models

import play.api.libs.json.Json

/**
 * Backquotes let the Scala keyword type serve as a field name and JSON key.
 */
case class FileOptions(`type`: String, filename: String, bucket: String)
object FileOptions {
  implicit val fileOptionsWriter = Json.writes[FileOptions]
  implicit val fileOptionsReader = Json.reads[FileOptions]
}
