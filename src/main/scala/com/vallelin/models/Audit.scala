/*
 * Holds one audit log entry of nine string fields, readable from and writable to JSON through Play
 * JSON.
 */
package com.vallelin.models

import play.api.libs.json.Json

case class Audit(
                 Timestamp: String,
                 Hostname: String,
                 Platform: String,
                 `Log Level`: String,
                 Environment: String,
                 Client: String,
                 User: String,
                 Operation: String,
                 Message: String
                )

object Audit {
  /**
   * JSON keys match the field names exactly, including "Log Level" with its space.
   */
  implicit val reads = Json.reads[Audit]
  implicit val writes = Json.writes[Audit]
}
