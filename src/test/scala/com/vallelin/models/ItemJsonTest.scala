/*
 * Checks the play-json formats of Item, Pin and Duplicate. A fully filled item must read back with
 * its metadata and pins, duplicate details of many Scala value kinds must be written as matching
 * JSON, and Pin must require its street key. The last test covers AddField, which adds named
 * fields to an item.
 */
package com.vallelin.models

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._

class ItemJsonTest {

  @Test def anItemWrittenToJsonReadsBackWithMetaDataAndPins(): Unit = {
    val pin = Pin(lat = Some(40.1), long = Some(-75.2), name = "Cafe Uno", stats = Map("reviews" -> "3"),
      reviews = Some(Seq(Review("ann", 5, "2016-01-01"))), categories = Categories(List(Map("id" -> "1")), List("Cafe")),
      duplicates = Some(List(Duplicate("d1", Map("name" -> "Cafe Uno", "count" -> 2), 1))))
    val item = Item(Some("5a0000000000000000000001"), "ref", Map("name" -> "Cafe Uno"),
      created = new DateTime("2016-05-01T10:00:00Z"), pins = Some(Map("google" -> pin)),
      metaData = Some(Map("source" -> "import", "score" -> 90)))

    val json = Json.toJson(item)
    // The metaData number stays a JSON number, and an unset isPermanentlyClosed is written as an
    // explicit null rather than left out.
    assertEquals(JsNumber(90), json \ "metaData" \ "score" get)
    assertEquals(JsNull, json \ "pins" \ "google" \ "isPermanentlyClosed" get)
    assertEquals(Json.obj("name" -> "Cafe Uno", "count" -> 2), json \ "pins" \ "google" \ "duplicates" \ 0 \ "details" get)

    val read = json.as[Item]
    // Pins are compared with duplicates cleared, because details read back match the originals
    // only through toString.
    assertEquals(pin.copy(duplicates = None), read.pins.get("google").copy(duplicates = None))
    // details read back keep their string and number values
    assertEquals(Map("name" -> "Cafe Uno", "count" -> "2"), read.pins.get("google").duplicates.get.head.details.mapValues(_.toString))
    assertEquals(Some("import"), read.metaData.get.get("source"))
    assertEquals(item.fields, read.fields)
  }

  @Test def duplicateDetailsOfEveryKindAreWrittenAsJson(): Unit = {
    // Covers a sequence, None, Some, a nested map, BigDecimal, Long and null; None and null both
    // become JsNull, and Some is unwrapped.
    val details = Map("tags" -> Seq("a", "b"), "nothing" -> None, "some" -> Some(true), "at" -> Map("x" -> 1.5),
      "big" -> BigDecimal("1.25"), "long" -> 7L, "null" -> null)
    assertEquals(Json.obj("tags" -> Json.arr("a", "b"), "nothing" -> JsNull, "some" -> true, "at" -> Json.obj("x" -> 1.5),
      "big" -> 1.25, "long" -> 7, "null" -> JsNull), Json.toJson(Duplicate("d", details, 0)) \ "details" get)
  }

  @Test def aPinWithoutARequiredFieldFailsToRead(): Unit = {
    // Without street the JSON fails validation, but an empty street is accepted and reads back as
    // the default Pin.
    val json = Json.toJson(Pin()).as[JsObject] - "street"
    assertTrue(json.validate[Pin].isError)
    assertEquals(Pin(), (json + ("street" -> JsString(""))).as[Pin])
  }

  @Test def addFieldAddsTheNamedFieldsThatAreMissing(): Unit = {
    val item = Item(None, "ref", Map("name" -> "x"))
    // Only phone is added, with an empty value, and the existing name keeps its value.
    val added = new AddFieldTransformationCommand("AddField", Map("fields" -> "name,phone")).transform(item)
    assertEquals(Map("name" -> "x", "phone" -> ""), added.fields)
    // without its argument, one empty field name is added
    assertEquals(Map("name" -> "x", "" -> ""), new AddFieldTransformationCommand("AddField", Map.empty).transform(item).fields)
  }
}
