/*
 * Models one suggestion: its source, rule name, multi-valued fields and an optional found flag.
 */
package com.vallelin.models

case class Suggestion(source: String,
                      ruleName: String,
                      fields: Map[String, List[String]],
                      suggestionWasFound: Option[Boolean])
/**
 * Fixed string labels, each usable as a Suggestion's source value.
 */
object Suggestion {
  val USPS: String = "usps"
  val FROM_FILE: String = "file"
  val CROWD_SOURCE: String = "crowdsource"
  val GEOCODER: String = "geocoder"
}
