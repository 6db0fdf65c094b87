/*
 * Defines a plan's data-store record and its Play JSON conversion. The companion supplies an
 * order-preserving ListMap format, which the reader and writer pick up implicitly for
 * fieldMapping. The reader and writer cover the same thirteen keys, so a written Collection can be
 * read back.
 */
package com.vallelin.models

import play.api.libs.json._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import scala.collection.immutable.ListMap
import org.joda.time.DateTime

/**
 * Collection represents a data store in a particular Plan.
 */
case class Collection(
                       id: Option[String] = None,
                       name: String,
                       planId: String = "",
                       fieldMapping: ListMap[String, String] = ListMap.empty[String,String],
                       serviceMapping: Map[String, String] = Map.empty[String, String],
                       searchFields: Seq[String] = Seq.empty[String],
                       conflictMapping: Map[String,String] = Map.empty[String, String],
                       duplicateFields: Seq[String] = Seq.empty[String],
                       active: Boolean = true,
                       dateCreated: DateTime = DateTime.now(),
                       lastUpdated: DateTime = DateTime.now(),
                       resultsFragment: Map[String, String] = Map.empty,
                       reviews: Boolean = false
                      ) {

  // The field whose mapped data type is the ID type
  def findIdField: Option[String] = fieldMapping.find(_._2 == DataType.ID).map(_._1)
}

object Collection {

  /**
   * A custom format is needed because fieldMapping must keep its key order, and ListMap records
   * insertion order.
   */
  implicit val listMapFormat = new Format[ListMap[String, String]] {
    // Mapping over a ListMap builds another ListMap, so the JSON keys come out in the mapping's
    // order.
    def writes(m: ListMap[String, String]) = new JsObject(m.map { case (s, o) => s -> JsString(o)})

    def reads(jv: JsValue): JsResult[ListMap[String,String]] =
      // The as call throws if the input is not a JSON object, instead of returning a JsError.
      JsSuccess(jv.as[JsObject]).map { m =>
        // The fold walks the object's fields in order and appends each one, so {"b":"x","a":"y"}
        // becomes ListMap(b -> x, a -> y).
        m.fields.foldLeft(ListMap.empty[String, String]) { (a, e) =>
          // A value that is not a JSON string throws here, so every mapped value must be text.
          a + (e._1 -> e._2.as[String])
        }
      }
  }

  /**
   * Only id may be absent; the case-class defaults are not used, so a missing key such as
   * "reviews" fails the read. The paths must match the order of Collection.apply's parameters.
   */
  implicit val collectionReader: Reads[Collection] = (
    (JsPath \ "id").readNullable[String] and
    (JsPath \ "name").read[String] and
    (JsPath \ "planId").read[String] and
    (JsPath \ "fieldMapping").read[ListMap[String, String]] and
    (JsPath \ "serviceMapping").read[Map[String, String]] and
    (JsPath \ "searchFields").read[Seq[String]] and
    (JsPath \ "conflictMapping").read[Map[String, String]] and
    (JsPath \ "duplicateFields").read[Seq[String]] and
    (JsPath \ "active").read[Boolean] and
    (JsPath \ "dateCreated").read[DateTime] and
    (JsPath \ "lastUpdated").read[DateTime] and
    (JsPath \ "resultsFragment").read[Map[String, String]] and
    (JsPath \ "reviews").read[Boolean]
  )(Collection.apply _)

  /**
   * writeNullable leaves out the id key when id is None.
   */
  implicit val collectionWriter: OWrites[Collection] = (
    (JsPath \ "id").writeNullable[String] and
    (JsPath \ "name").write[String] and
    (JsPath \ "planId").write[String] and
    (JsPath \ "fieldMapping").write[ListMap[String, String]] and
    (JsPath \ "serviceMapping").write[Map[String, String]] and
    (JsPath \ "searchFields").write[Seq[String]] and
    (JsPath \ "conflictMapping").write[Map[String, String]] and
    (JsPath \ "duplicateFields").write[Seq[String]] and
    (JsPath \ "active").write[Boolean] and
    (JsPath \ "dateCreated").write[DateTime] and
    (JsPath \ "lastUpdated").write[DateTime] and
    (JsPath \ "resultsFragment").write[Map[String, String]] and
    (JsPath \ "reviews").write[Boolean]
  )(unlift(Collection.unapply))

}
