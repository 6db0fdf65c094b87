/*
 * Keeps, for each collectionId, a set of substitutions in MongoDB and uses them to decide whether
 * a test string counts as equal to a source string. A CompareEvaluation holds CompareExclude
 * entries, and each entry maps a replacement string to substrings that may stand in for it within
 * one field. load upserts one evaluation per collectionId, and evaluate reads it back; both block
 * for up to five seconds. The JSON formats use the key "exclude", while the DAO's BSON reader and
 * writer store the map under "values" and pass names and keys through MongoUtil's dot-notation
 * helpers.
 */
package com.vallelin.models

import javax.inject.Inject

import com.vallelin.util.MongoUtil
import play.api.libs.json._
import play.api.libs.functional.syntax._
import com.li.util.MongoDao
import com.li.util.bson._
import play.modules.reactivemongo.json.BSONFormats._
import reactivemongo.api.DefaultDB
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.bson.{BSONObjectID, BSONDocumentWriter, BSONDocument, BSONDocumentReader}

import concurrent.Await
import concurrent.duration._

import scala.concurrent.Future

case class CompareExclude(field:String, exclude:Map[String, Seq[String]])
object CompareExclude {
  implicit val reads: Reads[CompareExclude] = (
    (__ \ "field").read[String] and
    (__ \ "exclude").read[Map[String, Seq[String]]]
  )(CompareExclude.apply _)
  implicit val writes: OWrites[CompareExclude] = (
    (__ \ "field").write[String] and
    (__ \ "exclude").write[Map[String, Seq[String]]]
  )(unlift(CompareExclude.unapply))
}

case class CompareEvaluation(id:Option[String], collectionId:String, excludes:Seq[CompareExclude])
object CompareEvaluation {
  implicit val reads: Reads[CompareEvaluation] = (
    (__ \ "id").readNullable[String] and
      (__ \ "collectionId").read[String] and
      (__ \ "excludes").read[Seq[CompareExclude]]
    )(CompareEvaluation.apply _)
  implicit val writes: OWrites[CompareEvaluation] = (
    (__ \ "id").writeNullable[String] and
      (__ \ "collectionId").write[String] and
      (__ \ "excludes").write[Seq[CompareExclude]]
    )(unlift(CompareEvaluation.unapply))
  def empty:CompareEvaluation = CompareEvaluation(None, "", Seq.empty[CompareExclude])
}

class MongoCompareExceptionDao @Inject() (db: DefaultDB) extends MongoDao[String, CompareEvaluation](db) with CompareException {
  import concurrent.ExecutionContext.Implicits.global

  /**
   * Make sure indexes are applied
   */
  override def ensureIndex(collection: BSONCollection): Unit = {
    // Builds two background indexes: one on collectionId and a compound one on collectionId and
    // field. The futures are not awaited, so this method can return before the indexes exist.
    Future.sequence(Seq(collection.indexesManager.ensure(
      reactivemongo.api.indexes.Index(Seq(("collectionId", reactivemongo.api.indexes.IndexType.Ascending)),
        background = true)),
      collection.indexesManager.ensure(reactivemongo.api.indexes.Index(Seq(("collectionId", reactivemongo.api.indexes.IndexType.Ascending), ("field", reactivemongo.api.indexes.IndexType.Ascending)), background = true))))
  }

  override def evaluate(collectionId: String, field: String, source: String, test: String): Boolean = {
    // Only the first document matching collectionId is used. If it does not arrive within five
    // seconds, Await.result throws instead of returning false.
    val eval:Option[CompareEvaluation] = Await.result(findOne(BSONDocument("collectionId" -> collectionId)).mapTo[Option[CompareEvaluation]], Duration(5, "seconds"))
    //determine if there is an exclude with a field and strings
    val fieldEvals = eval.flatMap(_.excludes.find(_.field == field))
    // Returns true at the first map entry that matches. It returns false when there is no
    // evaluation, no exclude for the field, or no matching entry.
    fieldEvals.flatMap(x => x.exclude.collectFirst({
      case m if foundMatch(m, source, test) => true
    })).getOrElse(false)
  }

  private def foundMatch(m:(String, Seq[String]), source:String, test:String) = {
    m._2.collectFirst({
      case x if test.replace(x, m._1).replaceAll("\\s+", "").toLowerCase == source.replaceAll("\\s+", "").toLowerCase => true
    }).getOrElse(false)
  }

  /**
   * Replaces the collection's stored evaluation, waiting as evaluate does, so that a following
   * evaluate sees it.
   */
  override def load(compareEval:CompareEvaluation):Unit =
    // Because upsert is true and multi is false, exactly one document keyed by collectionId is
    // replaced or inserted. The written document carries no id.
    Await.result(update(BSONDocument("collectionId" -> compareEval.collectionId), bsonWriter.write(compareEval), upsert = true, multi = false), Duration(5, "seconds"))

  override protected def collectionName: String = "compareExceptions"

  implicit object bsonReaderExclude extends BSONDocumentReader[CompareExclude] {
    /**
     * Throws IllegalStateException when "field" or "values" is missing. Both are passed through
     * MongoUtil's decode helpers, which pair with the encode calls in bsonWriterExclude.
     */
    def read(doc:BSONDocument):CompareExclude = {
      CompareExclude(
        MongoUtil.decodeDotNotation(doc.getAs[String]("field").getOrElse(throw new IllegalStateException("must have a field to evaluate"))),
        MongoUtil.decodeDotNotationM(doc.getAs[Map[String, Seq[String]]]("values").getOrElse(throw new IllegalStateException("must have a values to evaluate")))
      )
    }
  }

  implicit object bsonWriterExclude extends BSONDocumentWriter[CompareExclude] {
    def write(eval:CompareExclude):BSONDocument = {
      BSONDocument(
        "field" -> MongoUtil.encodeDotNotation(eval.field),
        "values" -> MongoUtil.encodeDotNotationM(eval.exclude)
      )
    }
  }

  implicit object bsonReader extends BSONDocumentReader[CompareEvaluation] {
    /**
     * The id comes from idField as a BSONObjectID turned into its string form. A missing
     * collectionId or excludes throws.
     */
    def read(doc:BSONDocument):CompareEvaluation = CompareEvaluation(
      doc.getAs[BSONObjectID](idField).map(_.stringify),
      doc.getAs[String]("collectionId").getOrElse(throw new IllegalStateException("must have a collection id")),
      doc.getAs[Seq[CompareExclude]]("excludes").getOrElse(throw new IllegalStateException("must have a field to evaluate")))
  }

  implicit object bsonWriter extends BSONDocumentWriter[CompareEvaluation] {
    def write(eval:CompareEvaluation):BSONDocument = {
      BSONDocument(
        "collectionId" -> eval.collectionId,
        "excludes" -> eval.excludes)
    }
  }
}

trait CompareException {
  def evaluate(collectionId: String, field:String, source:String, test:String):Boolean
  def load(compareEval: CompareEvaluation):Unit
}
