/*
 * Converts plan rules and plans between case classes and their JSON and MongoDB BSON forms.
 * PlanRule has Play JSON reads and writes plus a BSON reader and writer. Plan has only BSON
 * handlers, which find PlanRule's handlers implicitly to convert the nested rules list. Reading
 * fills missing fields with defaults.
 */
package com.vallelin.models

import org.joda.time.DateTime

import play.api.libs.json.{JsPath, Reads, OWrites}
import play.api.libs.functional.syntax._
import reactivemongo.bson.{BSONDocument, BSONDocumentWriter, BSONDocumentReader, BSONObjectID}

import com.li.util.bson._

case class PlanRule(
  rule: String,
  fields: Option[Seq[String]],
  args: Seq[String] = Seq.empty
)

object PlanRule extends Mongo {

  /**
   * Unlike the BSON reader, JSON input must include args; if the key is missing, the read fails
   * instead of using the case-class default.
   */
  implicit val reads: Reads[PlanRule] = (
    (JsPath \ "rule").read[String] and
      (JsPath \ "fields").readNullable[Seq[String]] and
      (JsPath \ "args").read[Seq[String]]
    )(PlanRule.apply _)

  implicit val writes: OWrites[PlanRule] = (
    (JsPath \ "rule").write[String] and
      (JsPath \ "fields").writeNullable[Seq[String]] and
      (JsPath \ "args").write[Seq[String]]
    )(unlift(PlanRule.unapply))

  implicit object PlanRuleReader extends BSONDocumentReader[PlanRule]{
    override def read(doc: BSONDocument): PlanRule = {

      // Missing args become an empty sequence and missing fields stay None, so partial documents
      // still load.
      PlanRule(
        rule = doc.getAs[String]("rule").getOrElse(""),
        fields = doc.getAs[Seq[String]]("fields"),
        args = doc.getAs[Seq[String]]("args").getOrElse(Seq.empty)
      )
    }
  }

  implicit object PlanRuleWriter extends BSONDocumentWriter[PlanRule] {
    override def write(planRule: PlanRule): BSONDocument = BSONDocument(
      "rule" -> planRule.rule,
      "fields" -> planRule.fields,
      "args" -> planRule.args
    )
  }

}

case class Plan(
  id: Option[String] = Some(BSONObjectID.generate.stringify),
  rules: Seq[PlanRule],
  created: DateTime = DateTime.now,
  lastUpdated: DateTime = DateTime.now
)

object Plan extends Mongo {

  implicit object PlanReader extends BSONDocumentReader[Plan] {
    override def read(doc: BSONDocument): Plan = {
      Plan(
        id = doc.getAs[BSONObjectID]("_id").map(_.stringify),
        rules = doc.getAs[Seq[PlanRule]]("rules").getOrElse(Seq.empty),
        created = doc.getAs[DateTime]("created").getOrElse(DateTime.now),
        lastUpdated = doc.getAs[DateTime]("lastUpdated").getOrElse(DateTime.now)
      )
    }
  }

  implicit object PlanWriter extends BSONDocumentWriter[Plan]{
    // lastUpdated is stamped with the time of writing
    override def write(plan: Plan): BSONDocument = BSONDocument (
      idField -> plan.id.map(i => BSONObjectID.parse(i).getOrElse(BSONObjectID.generate)),
      "rules" -> plan.rules,
      "created" -> plan.created,
      "lastUpdated" -> DateTime.now
    )
  }

}
