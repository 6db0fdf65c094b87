/*
 * Checks that model formats read back what they write, in Play JSON and in BSON. It covers the
 * conversions between BSON and JSON documents and the BSON handlers for maps and lists. It also
 * covers the string-map and any-map Reads with readDefault, and the Enum helper through a small
 * Color enum.
 */
package com.vallelin.models

import com.li.util.Enum
import com.li.util.bson.{ BsonUtil, Implicits => BsonImplicits }
import com.li.util.json._
import com.vallelin.actors.Patch
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json._
import reactivemongo.bson._

import scala.collection.immutable.ListMap
import scala.util.Try

/**
 * A two-value enum for these tests; extending Color.Value ties each case object to Enum[Color].
 */
sealed trait Color extends Color.Value
object Color extends Enum[Color] {
  case object Red extends Color
  case object Blue extends Color
  /**
   * The order of all sets the ordinals the tests expect: Red 0, Blue 1.
   */
  val all = List(Red, Blue)
}

class FormatsTest {
  private val at = new DateTime(1462096800000L)
  private val id = BSONObjectID.generate.stringify

  /**
   * Writes with Json.toJson, reads with as[T] and requires the result to equal the input.
   */
  private def json[T](t: T)(implicit r: Reads[T], w: Writes[T]) = assertEquals(t, Json.toJson(t).as[T])
  /**
   * Writes a BSON document and reads it back with the implicit reader; the result must equal the
   * input.
   */
  private def bson[T](t: T)(implicit r: BSONDocumentReader[T], w: BSONDocumentWriter[T]) = assertEquals(t, r.read(w.write(t)))

  @Test def modelsReadBackWhatTheyWrite(): Unit = {
    val change = Change("name", "Cafe", "Cafe Uno", Some("manual"))
    val changeSet = ChangeSet(Some(id), "ref", "m1", Some("manual"), Some("ui"), "ann", List(change), "hash", at)
    json(changeSet); bson(changeSet)
    json(FlattenChangeSet(Some(id), "ref", "m1", None, None, "ann", change, "hash", at))
    // FlattenChangeSet's reader accepts a document holding only a changes field and reads it as
    // one Change.
    assertEquals(change, FlattenChangeSet.bsonReader.read(BSONDocument("changes" -> Change.bsonWriterChange.write(change))).changes)
    val conflict = Conflict("phone", "555", "crowd", Some("c1"), at)
    json(conflict); bson(conflict)
    val error = Error("TextValidation:required", "zip", "zip is required")
    json(error); bson(error)
    val rule = PlanRule("TextValidation", Some(Seq("zip")), Seq("required"))
    json(rule); bson(rule)
    // Only the rules of the Plan read back are compared.
    assertEquals(Seq(rule), Plan.PlanReader.read(Plan.PlanWriter.write(Plan(Some(id), Seq(rule), at))).rules)
    val suggestion = RuleSuggestion("usps", "AddressSuggestions", Map("address.street" -> Seq("1 Main St")), true, Some("ann"))
    json(suggestion); bson(suggestion)
    val review = Review("ann", 5, "2016-05-01", Some("http://r"), Some("r1"), Some("Good"), None)
    json(review); bson(review)
    val categories = Categories(List(Map("id" -> "1")), List("Cafe"), Some(Map("missing" -> "Bar")))
    json(categories); bson(categories)
    json(Duplicate("d1", Map("name" -> "Cafe"), 1)); bson(Duplicate("d1", Map("name" -> "Cafe"), 1))
    json(CompareStatus("google", "match")); bson(CompareStatus("google", "match"))
    json(Audit("now", "host", "workbench", "INFO", "dev", "client", "ann", "import", "message"))
    json(ExportResult("f1", "r1", Some("e1")))
    json(FileOptions("CSV", "out.csv", "bucket"))
    json(Rejection("i1", Set("zip", "phone")))
    val conflictConfiguration = ConflictConfiguration(Some(Seq("phone")), Some(true))
    json(conflictConfiguration); bson(conflictConfiguration)
    json(Patch("name", "Cafe", Some(Patch.UPDATE), None))
    val collection = Collection(Some(id), "stores", fieldMapping = ListMap("b" -> "x", "a" -> "y"), dateCreated = at, lastUpdated = at)
    val read = Json.toJson(collection).as[Collection]
    // The dates are compared by millis alone, so only the instant has to survive JSON, not the
    // zone.
    assertEquals(collection.copy(dateCreated = read.dateCreated, lastUpdated = read.lastUpdated), read)
    assertEquals(at.getMillis, read.dateCreated.getMillis)
  }

  @Test def convertsBetweenBsonAndJson(): Unit = {
    val doc = BSONDocument("s" -> "x", "i" -> 1, "l" -> 2L, "d" -> 1.5, "b" -> true, "a" -> BSONArray("x", 2), "o" -> BSONDocument("k" -> "v"))
    val js = BsonUtil.toJson(doc).as[JsObject]
    // The Long 2L becomes the JSON number 2, and the nested array and document convert element by
    // element.
    assertEquals(Json.obj("s" -> "x", "i" -> 1, "l" -> 2, "d" -> 1.5, "b" -> true, "a" -> Json.arr("x", 2), "o" -> Json.obj("k" -> "v")), js)
    // The array is removed first, so the way back from JSON is checked only on the other fields.
    assertEquals(js - "a", BsonUtil.toJson(BsonUtil.fromJson(js - "a")))
    // A top-level JSON array is no document, and fromJson throws IllegalStateException.
    assertTrue(Try(BsonUtil.fromJson(Json.arr(1))).failed.get.isInstanceOf[IllegalStateException])
    // JSON numbers with a fraction come back as BSONDouble.
    assertEquals(List(BSONDouble(-73.98), BSONDouble(0.1)), List(BsonUtil.fromJson(Json.toJson(-73.98)), BsonUtil.fromJson(Json.toJson(0.1))))
    assertEquals("1.5", BsonUtil.bsonToString(BSONDouble(1.5)))
    assertEquals("x", BsonUtil.bsonToValue(BSONString("x")))
    // mapOfStringsHandler turns the number 1 into "1"; the result is a Map, so key order does not
    // matter.
    assertEquals(Map("a" -> "1", "b" -> "x"), BsonImplicits.mapOfStringsHandler.read(BSONDocument("b" -> "x", "a" -> 1)))
    // mapOfAnyHandler keeps each value's type, Int 1 and String "x".
    assertEquals(Map("n" -> 1, "s" -> "x"), BsonImplicits.mapOfAnyHandler.read(BsonImplicits.mapOfAnyHandler.write(Map("s" -> "x", "n" -> 1))))
    assertEquals(List("a", "b"), BsonImplicits.listOfStringsHandler.read(BsonImplicits.listOfStringsHandler.write(List("a", "b"))))
    assertEquals(List(1L, 2L), BsonImplicits.listOfLongsHandler.read(BsonImplicits.listOfLongsHandler.write(List(1L, 2L))))
    // The ListMap comes back in its written order, b before a.
    assertEquals(ListMap("b" -> "1", "a" -> "2"), BsonImplicits.listMapOfStringsHandler.read(BsonImplicits.listMapOfStringsHandler.write(ListMap("b" -> "1", "a" -> "2"))))
    assertEquals(Map("k" -> Seq("a", "b")), BsonImplicits.mapOfSeqStringsHandler.read(BsonImplicits.mapOfSeqStringsHandler.write(Map("k" -> Seq("a", "b")))).mapValues(_.toList))
    // A Float is not among the types makeBsonValue converts, so the call fails.
    assertTrue(Try(BsonImplicits.makeBsonValue(1.5f: Any)).isFailure)
  }

  @Test def readsStringMapsAnyMapsAndDefaults(): Unit = {
    // stringMapReads turns 1.5 into "1.5" and true into "true".
    assertEquals(JsSuccess(Map("a" -> "x", "n" -> "1.5", "b" -> "true")), Json.obj("a" -> "x", "n" -> 1.5, "b" -> true).validate(Implicits.stringMapReads))
    // An array value is not turned into a string; it makes the read fail.
    assertTrue(Json.obj("a" -> Json.arr()).validate(Implicits.stringMapReads).isError)
    // anyMapReads keeps the types: 1 as Int, 1.5 as Double, true as Boolean.
    assertEquals(JsSuccess(Map("a" -> "x", "n" -> 1, "d" -> 1.5, "b" -> true)), Json.obj("a" -> "x", "n" -> 1, "d" -> 1.5, "b" -> true).validate(Implicits.anyMapReads))
    val withDefault = (__ \ "n").readDefault(7)
    assertEquals(7, Json.obj().as(withDefault))
    // readDefault falls back to 7 for a null value as well as for a missing key.
    assertEquals(7, Json.obj("n" -> JsNull).as(withDefault))
    assertEquals(3, Json.obj("n" -> 3).as(withDefault))
  }

  @Test def enumValuesByNameAndOrdinal(): Unit = {
    // Color.all is read before the lookups, so the object and its values are initialised first.
    Color.all
    assertEquals(Some(Color.Blue), Color("Blue"))
    assertEquals(Some(Color.Red), Color(0))
    assertEquals(JsString("Blue"), Json.toJson[Color](Color.Blue))
    assertEquals(Color.Blue, JsString("Blue").as[Color])
    assertTrue(JsString("Green").validate[Color].isError)
    // In BSON a value is written as its ordinal, while JSON uses the name; the reader accepts
    // either form.
    assertEquals(BSONInteger(1), Color.writer.write(Color.Blue))
    assertEquals(Color.Blue, Color.reader.read(BSONString("Blue")))
    assertEquals(Color.Red, Color.reader.read(BSONInteger(0)))
    // Ordinal 9 is outside the two values, so the read fails.
    assertTrue(Try(Color.reader.read(BSONInteger(9))).isFailure)
  }
}
