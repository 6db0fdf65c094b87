package com.li.util.bson

import reactivemongo.bson._
import org.joda.time.DateTime
import scala.collection.immutable.SortedMap

trait Implicits {

  /**
   * Converts tuples to BSONTuples
   * @param p the tuple of [String, Any]
   * @return the BSON tuple
   */
  implicit def makeBsonTuple(p: (String, Any)): (String, BSONValue) = (p._1, makeBsonValue(p._2))

  /**
   * Converts a list of values to a BSONArray, converting each element with makeBsonValue
   */
  implicit def makeBsonValue(value: List[Any]): BSONValue = {
    // For arguments statically typed as List, this overload wins over the Any one. Each element
    // still goes through the Any overload.
    BSONArray(value.map(v => makeBsonValue(v)))
  }

  /**
   * Converts values to BSONValues
   * @param value any value of type: String, Int, Long, Double, Boolean, Seq[Any]
   * @return the BSONValue.  If the value is a seq, it will be converted to a BSONArray using appropriate types
   */
  implicit def makeBsonValue(value: Any): BSONValue = {
    value match {
      case s: String => BSONString(s)
      case i: Int => BSONInteger(i)
      case l: Long => BSONLong(l)
      case d: Double => BSONDouble(d)
      case b: Boolean => BSONBoolean(b)
      // Values that are already BSON pass through, so converting twice leaves them unchanged.
      case v: BSONValue => v
      // The type test sits in a guard because Seq's element type is erased at runtime. Any Seq
      // matches, and nested Seqs become nested arrays.
      case v if value.isInstanceOf[Seq[_]] => {
        val a = value.asInstanceOf[Seq[Any]]
        BSONArray(a.map(x => makeBsonValue(x)))
      }
      // Float, Char, Map and other unlisted types end here. Null matches no typed case, so
      // value.getClass throws NullPointerException instead of this message.
      case _ => throw new Exception("Could not convert value of type: " + value.getClass)
    }
  }

  /**
   * Converts BSONArray to a List[String] and visa versa
   */
  implicit object listOfStringsHandler
    extends BSONReader[BSONArray, List[String]]
    with BSONWriter[List[String], BSONArray] {
    def read(bson: BSONArray): List[String] = {
      bson.values.map(BsonUtil.bsonToString).toList
    }
    def write(t: List[String]) = {
      BSONArray(t.map(BSONString))
    }
  }

  /**
   * Converts BSONArray to a List[Long] and visa versa
   */
  implicit object listOfLongsHandler
      extends BSONReader[BSONArray, List[Long]]
      with BSONWriter[List[Long], BSONArray] {
    def read(bson: BSONArray): List[Long] = {
      // Every element must be a BSONLong. Numbers stored as BSONInteger or BSONDouble throw
      // ClassCastException.
      bson.values.map(_.asInstanceOf[BSONLong].value).toList
    }
    def write(t: List[Long]) = {
      BSONArray(t.map(BSONLong))
    }
  }

  /**
   * Converts BSONDocument to a Map[String, String] and visa versa
   */
  implicit object mapOfStringsHandler
    extends BSONReader[BSONDocument, Map[String, String]]
    with BSONWriter[Map[String, String], BSONDocument] {
    /**
     * Keys come back sorted by name, not in document order. A repeated name keeps its last value.
     */
    def read(bson: BSONDocument): SortedMap[String, String] = {
      SortedMap(bson.elements.map(element =>
        element.name -> BsonUtil.bsonToString(element.value)).toList: _*)
    }
    def write(t: Map[String, String]) = {
      BSONDocument(t.map {
        case (k, v) => {
          (k, BSONString(v))
        }
      })
    }
  }

  /**
   * Converts BSONDocument to a Map[String, Any] and visa versa
   */
  implicit object mapOfAnyHandler
    extends BSONReader[BSONDocument, Map[String, Any]]
    with BSONWriter[Map[String, Any], BSONDocument] {
    def read(bson: BSONDocument): Map[String, Any] = {
      SortedMap(
        bson.elements.map(element =>
          element.name -> BsonUtil.bsonToValue(element.value)).toList: _*)
    }
    def write(t: Map[String, Any]) = {
      BSONDocument(t.map {
        case (k, v) => {
          (k, makeBsonValue(v))
        }
      })
    }
  }

  /**
   * Converts BSONDocument to a scala.collection.immutable.ListMap[String, String] and visa versa
   */
  implicit object listMapOfStringsHandler
    extends BSONReader[BSONDocument, scala.collection.immutable.ListMap[String, String]]
    with BSONWriter[scala.collection.immutable.ListMap[String, String], BSONDocument] {
    def read(bson: BSONDocument): scala.collection.immutable.ListMap[String, String] = {
      // Unlike the SortedMap readers, this keeps the document's field order.
      scala.collection.immutable.ListMap(bson.elements.map(element =>
        element.name -> BsonUtil.bsonToString(element.value)).toList: _*)
    }
    def write(t: scala.collection.immutable.ListMap[String, String]) = {
      BSONDocument(t.map{case(k,v) => {
        (k, BSONString(v))
      }})
    }
  }

  /**
   * Converts a BSONDocument to a Map[String, Seq[String]] and visa versa
   */
  implicit object mapOfSeqStringsHandler
      extends BSONReader[BSONDocument, Map[String, Seq[String]]]
      with BSONWriter[Map[String, Seq[String]], BSONDocument] {
    def read(bson: BSONDocument): SortedMap[String, Stream[String]] = {
      SortedMap(bson.elements.map(element =>
        element.name -> element.value.asInstanceOf[BSONArray].values.map(BsonUtil.bsonToString)).toList: _*)
    }
    def write(t: Map[String, Seq[String]]): BSONDocument = {
      BSONDocument(t.map {
        case (k, v) => {
          (k, makeBsonValue(v: Any))
        }
      })
    }
  }

  /**
   * Converts BSONDateTime to JodaTime
   */
  implicit object dateTimeHandler
    extends BSONReader[BSONDateTime, DateTime]
    with BSONWriter[DateTime, BSONDateTime] {
    /**
     * The instant comes back in Joda's default time zone. The written zone is not stored, only
     * millis.
     */
    def read(bson: BSONDateTime) = new DateTime(bson.value)
    def write(t: DateTime) = BSONDateTime(t.getMillis)
  }
}

object Implicits extends Implicits
