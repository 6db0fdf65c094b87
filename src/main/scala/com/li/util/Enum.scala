/*
 * An enumeration object mixes in Enum and defines its members as Value instances. Building a
 * member records it in two registries, one by name and one by ordinal. The lookups, the Play JSON
 * format and the ReactiveMongo BSON handlers all read these registries. JSON carries the name,
 * BSON is written as the ordinal, and the BSON reader accepts either form.
 */
package com.li.util

import play.api.libs.json.JsString
import play.api.libs.json.JsSuccess

/**
 * Base for enumerations whose values register themselves by name and by ordinal
 * when they are created, with JSON and BSON conversions.
 */
trait Enum[A] {
  trait Value { this: A =>
    def name: String = toString
    /**
     * The ordinal is the registry size at construction, so members are numbered 0, 1, 2 in the
     * order they are first initialized.
     */
    val _ordinal: Int = _byValue.size
    _byName += name -> this
    _byValue += ordinal -> this
    def ordinal: Int = _ordinal
  }

  private var _byName: Map[String, A] = Map()
  private var _byValue: Map[Int, A] = Map()

  def values: List[A] = _byValue.values.toList
  def apply(id: Int): Option[A] = _byValue.get(id)
  def apply(name: String): Option[A] = _byName.get(name)

  import play.api.libs.json._
  implicit val format = new Format[A] {
    def reads(json: JsValue) = json match {
      case JsString(s) => _byName.get(s).map(JsSuccess(_)).getOrElse(JsError(s"'${s}' is not a valid value for ${getClass.getName}"))
      case _ => JsError(s"Could not parse json as ${getClass.getName}")
    }

    def writes(o: A) = JsString(o.as[Value].name)
  }

  import reactivemongo.bson._
  implicit object reader extends BSONReader[BSONValue, A] {
    override def read(bson: BSONValue): A = bson match {
      case BSONString(s) => _byName.get(s).getOrElse(throw new Exception(s"'${s}' is not a valid value for ${getClass.getName}"))
      // An integer is read as an ordinal, so BSONInteger(2) gives the third member created;
      // unknown values throw.
      case BSONInteger(v) => _byValue.get(v).getOrElse(throw new Exception(s"'${v}' is not a valid value for ${getClass.getName}"))
      case b => throw new Exception(s"Can\'t convert BSON of type '${b.getClass}' to ${getClass.getName}")
    }
  }

  implicit object writer extends BSONWriter[A, BSONValue] {
    override def write(t: A): BSONValue = BSONInteger(t.as[Value].ordinal)
  }
}
