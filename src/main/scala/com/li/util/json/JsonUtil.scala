package com.li.util.json

import play.api.libs.json._

object JsonUtil {

  /**
   * Converts values to JsValues, as com.li.util.bson.Implicits.makeBsonValue does for BSON
   * @param value any value of type: String, Int, Long, Double, BigDecimal, Boolean, Seq[Any], Map[String, Any], Option[Any] or null
   * @return the JsValue. Seqs become arrays and Maps objects, converting each element; None and null become JsNull
   */
  def makeJsonValue(value: Any): JsValue = value match {
    case null | None => JsNull
    case s: String => JsString(s)
    case i: Int => JsNumber(i)
    case l: Long => JsNumber(l)
    case d: Double => JsNumber(d)
    case d: BigDecimal => JsNumber(d)
    case b: Boolean => JsBoolean(b)
    case v: JsValue => v
    case Some(v) => makeJsonValue(v)
    case m: Map[_, _] => JsObject(m.toSeq.map { case (k, v) => k.toString -> makeJsonValue(v) })
    case s: Seq[_] => JsArray(s.map(makeJsonValue))
    case _ => throw new Exception("Could not convert value of type: " + value.getClass)
  }
}
