/*
 * Pairs a rejection ID with a set of field names, with a derived Play JSON format.
 */
package com.vallelin.models

import play.api.libs.json.Json

case class Rejection(
                      rejectId: String,
                      fields: Set[String]
                    )
object Rejection {
  implicit val format = Json.format[Rejection]
}
