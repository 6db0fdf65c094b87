/*
 * Turns flat JSON objects into Scala maps and string pairs into JSON objects, and fixes one text
 * pattern for Joda date-times, all as implicit Play JSON converters. The readers check each field
 * on its own and gather a path-tagged error for every value that is not a string, number or
 * boolean, so one bad field fails the whole object.
 */
package com.li.util.json

import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

import play.api.data.validation.ValidationError

trait Implicits {

  /**
   * Reading and writing share the same pattern, including the zone offset, so written dates read
   * back.
   */
  implicit val dateFormat = Format[DateTime](Reads.jodaDateReads("yyyy-MM-dd'T'HH:mm:ssZ"), Writes.jodaDateWrites("yyyy-MM-dd'T'HH:mm:ssZ"))

  implicit val stringTupleListWrites = new Writes[List[(String, String)]] {
    def writes(o: List[(String, String)]): JsValue = {
      JsObject(
        o.map{ case (k, v) => k -> JsString(v)}
      )
    }
  }

  implicit val stringMapReads = new Reads[Map[String, String]] {
      def reads(json: JsValue) =
        json match {
          case JsObject(fields) => {
            // Each field maps to either a key-value pair or a JsError, and partition then splits
            // the two kinds.
            val (errors, success) = fields.map {
              case (k: String, JsString(v)) => k -> v
              // A number keeps its decimal text, so 1.5 becomes "1.5".
              case (k: String, JsNumber(v)) => k -> v.toString()
              case (k: String, JsBoolean(v)) => k -> v.toString
              case (k: String, _) => JsError(__ \ k, ValidationError("Expected string"))
            }
            .partition(_.isInstanceOf[JsError])

            // Merging with ++ reports every bad key in a single JsError.
            if(errors.size < 1) JsSuccess(success.collect { case (s: String, s1: String) => (s, s1) }.toMap)
            else errors.foldLeft(JsError())((s, item) => s ++ item.asInstanceOf[JsError])
          }
          case _ => JsError(ValidationError("Expected object", ""))
        }
     }

  implicit val anyMapReads = new Reads[Map[String, Any]] {
    def reads(json: JsValue) =
      json match {
        case JsObject(fields) => {
          val (errors, success) = fields.map {
            case (k: String, JsString(v)) => k -> v
            // Whole numbers become Int and others Double, the types the BSON writer takes.
            case (k: String, JsNumber(v)) => k -> (if (v.isValidInt) v.toInt: Any else v.toDouble)
            case (k: String, JsBoolean(v)) => k -> v
            case (k: String, _) => JsError(__ \ k, ValidationError("Expected string"))
          }
            .partition(_.isInstanceOf[JsError])

          // string, number and boolean entries are all kept in the result
          if(errors.size < 1) JsSuccess(success.collect { case (s: String, v) => (s, v) }.toMap)
          else errors.foldLeft(JsError())((s, item) => s ++ item.asInstanceOf[JsError])
        }
        case _ => JsError(ValidationError("Expected object", ""))
      }
  }

}

object Implicits extends Implicits
