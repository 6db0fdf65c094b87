package com.vallelin.models

import com.li.util.bson.Implicits._
import com.vallelin.util.MongoUtil._
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.json.{JsPath, OWrites, Reads}
import play.api.libs.functional.syntax._
import reactivemongo.bson.{BSONDocument, BSONDocumentReader, BSONDocumentWriter}

case class Detail(
                   value: Map[String, Any], // the byName values of the end state of the plan
                   transformations: Seq[String], // list of transformations that did perform something during execution (ie add/remove)
                   validations: Seq[String], // list and status of validations during preparation
                   unavailableRules: Seq[String], // list and status of rules that couldn't be loaded
                   suggestions: Seq[RuleSuggestion] = Seq.empty,
                   errors: Map[String, String] = Map.empty // list of transformations that return an error to user
                 )

case class RuleSuggestion(
                           source: String, // AI or raw data or crowdsource
                           ruleName: String,
                           fields: Map[String, Seq[String]], // for known field types, for validations this may be multiple: we don't know which of [firstname,lastname] is wrong
                           suggestionWasFound: Boolean,
                           editedBy: Option[String] = None
)

object RuleSuggestion {
  import reactivemongo.bson._

  val CROWDSOURCE: String = "crowdsource"

  /**
   * Unlike the BSON reader, this JSON read fails when any field but editedBy is absent; no
   * defaults are applied.
   */
  implicit val reads: Reads[RuleSuggestion] = (
    (JsPath \ "source").read[String] and
    (JsPath \ "ruleName").read[String] and
    (JsPath \ "fields").read[Map[String, Seq[String]]] and
    (JsPath \ "suggestionWasFound").read[Boolean] and
    (JsPath \ "editedBy").readNullable[String]
  )(RuleSuggestion.apply _)

  implicit val writer: OWrites[RuleSuggestion] = (
    (JsPath \ "source").write[String] and
    (JsPath \ "ruleName").write[String] and
    (JsPath \ "fields").write[Map[String, Seq[String]]] and
    (JsPath \ "suggestionWasFound").write[Boolean] and
    (JsPath \ "editedBy").writeNullable[String]
    )(unlift(RuleSuggestion.unapply))

  implicit object bsonReader extends BSONDocumentReader[RuleSuggestion] {
    /**
     * Missing fields don't fail the read: source and ruleName fall back to empty strings and
     * suggestionWasFound to true, so old documents without the flag count as found.
     */
    def read(doc: BSONDocument): RuleSuggestion = RuleSuggestion(
      doc.getAs[String]("source").getOrElse(""),
      doc.getAs[String]("ruleName").getOrElse(""),
      decodeDotNotationM(doc.getAs[Map[String,Seq[String]]]("fields").getOrElse(Map.empty)),
      doc.getAs[Boolean]("suggestionWasFound").getOrElse(true),
      doc.getAs[String]("editedBy")
    )
  }

  implicit object bsonWriter extends BSONDocumentWriter[RuleSuggestion] {
    /**
     * Field keys are written through encodeDotNotationM and read back through decodeDotNotationM,
     * so the two must stay paired or stored keys won't round-trip.
     */
    def write(suggestion: RuleSuggestion): BSONDocument = BSONDocument(
      "source" -> suggestion.source,
      "ruleName" -> suggestion.ruleName,
      "fields" -> encodeDotNotationM(suggestion.fields),
      "suggestionWasFound" -> suggestion.suggestionWasFound,
      "editedBy" -> suggestion.editedBy
    )
  }
}

/**
 * created takes the clock at construction time whenever it isn't passed, so each new Summary gets
 * its own timestamp.
 */
case class Summary(
                    details: Seq[Detail] = Seq.empty,

                    // completion
                    planId: Option[String] = None,
                    created: DateTime = DateTime.now()
                  )
