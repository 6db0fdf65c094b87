/*
 * Converts values between ReactiveMongo BSON and Play JSON, turns BSON scalars into plain strings
 * or unboxed Scala values, and makes sure a Mongo collection is capped. The toJson and fromJson
 * pairs recurse into nested arrays and documents. Their pair overloads delegate to the value
 * converters. The capped-collection helper chains asynchronous stats, convert and create calls on
 * Play's default execution context.
 */
package com.li.util.bson

import play.api.Logger
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json._

import reactivemongo.bson._
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.api.commands.CollStatsResult

import scala.concurrent.Future

trait BsonUtil {
  
  def toJson(value: BSONValue): JsValue = {
    value match {
      case objectId: BSONObjectID => {
        JsString(objectId.stringify)
      }
      case string: BSONString => {
        JsString(string.value)
      }
      case int: BSONInteger => {
        JsNumber(int.value)
      }
      case long: BSONLong => {
        JsNumber(long.value)
      }
      case double: BSONDouble => {
        JsNumber(double.value)
      }
      case boolean: BSONBoolean => {
        JsBoolean(boolean.value)
      }
      // A date becomes its numeric millisecond value, so it reaches JSON as a number, not a
      // string.
      case dateTime: BSONDateTime => {
        JsNumber(dateTime.value)
      }
      case BSONNull => {
        JsNull
      }
      case array: BSONArray => {
        val newValues: Seq[JsValue] = array.values.map {
          value: BSONValue => toJson(value)
        }
        JsArray(newValues)
      }
      case document: BSONDocument => {
        val newFields: Seq[(String, JsValue)] = document.elements.map {
          case BSONElement(k, v) => (k, toJson(v))
        }
        JsObject(newFields.toSeq)
      }
      // Any BSON type without a case here, such as binary, throws instead of being dropped.
      case _ => {
        throw new IllegalStateException(s"Cannot convert BSON of type ${value.getClass.getName} to JSON")
      }
    }
  }

  def toJson(value: BSONElement): (String, JsValue) = {
    (value._1, toJson(value._2))
  }

  /**
   * Only numbers, booleans, strings and objects convert; JSON arrays and null fall through to the
   * exception.
   */
  def fromJson(value: JsValue): BSONValue = {
    value match {
      case number: JsNumber => {
        val bigDecimalValue: BigDecimal = number.value
        // Whole numbers within Long range become BSONLong, so 42 yields BSONLong(42), not
        // BSONInteger; 1.5 fails that test and yields BSONDouble.
        if (bigDecimalValue.isValidLong) {
          BSONLong(bigDecimalValue.toLong)
        }
        else if (bigDecimalValue.isDecimalDouble) {
          BSONDouble(bigDecimalValue.toDouble)
        }
        else {
          BSONInteger(bigDecimalValue.toInt)
        }
      }
      case boolean: JsBoolean => {
        BSONBoolean(boolean.value)
      }
      case string: JsString => {
        BSONString(string.value)
      }
      case document: JsObject => {
        val newElements: Seq[(String, BSONValue)] = document.fields.map {
          case (k, v) => (k, fromJson(v))
        }
        BSONDocument(newElements)
      }
      case _ => {
        throw new IllegalStateException(s"Cannot convert JSON of type ${value.getClass.getName} to BSON")
      }
    }
  }

  def fromJson(pair: (String, JsValue)): BSONElement = {
    BSONElement.provided((pair._1, fromJson(pair._2)))
  }

  /**
   * Unlike toJson, this never throws: unmatched types fall back to the BSON value's own toString.
   */
  def bsonToString(value: BSONValue): String = {
    value match {
      case objectId: BSONObjectID => {
        objectId.stringify
      }
      case string: BSONString => {
        string.value
      }
      case int: BSONInteger => {
        "" + int.value
      }
      case long: BSONLong => {
        "" + long.value
      }
      case double: BSONDouble => {
        "" + double.value
      }
      case boolean: BSONBoolean => {
        "" + boolean.value
      }
      case dateTime: BSONDateTime => {
        "" + dateTime.value
      }
      case _ => {
        value.toString
      }
    }
  }

  /**
   * Returns the unboxed Scala value, such as Int, Long, Double or Boolean, but still gives object
   * ids as hex strings.
   */
  def bsonToValue(value: BSONValue): Any = {
    value match {
      case objectId: BSONObjectID => {
        objectId.stringify
      }
      case string: BSONString => {
        string.value
      }
      case int: BSONInteger => {
        int.value
      }
      case long: BSONLong => {
        long.value
      }
      case double: BSONDouble => {
        double.value
      }
      case boolean: BSONBoolean => {
        boolean.value
      }
      case dateTime: BSONDateTime => {
        dateTime.value
      }
      case _ => {
        value.toString
      }
    }
  }

  implicit def cappedCollection(collection: BSONCollection, size: Int = 1024*1024): Future[BSONCollection] = {
    // Reads collection stats first; an uncapped collection is converted in place using size bytes,
    // which defaults to 1 MiB.
    collection.stats() flatMap { stats: CollStatsResult =>
      if (!stats.capped) {
        Logger.debug("converting to capped")
        collection.convertToCapped(size, None)
      }
      else {
        Future(collection)
      }
    } recoverWith {
      // stats fail when the collection does not exist yet
      case _ => {
        Logger.debug("creating capped collection...")
        collection.createCapped(size, None)
      }
    } map { _ =>
      Logger.debug("the capped collection is available")
      collection
    }
  }

}

/**
 * Lets callers use the converters without mixing in the trait.
 */
object BsonUtil extends BsonUtil
