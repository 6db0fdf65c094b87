/*
 * Checks the small utilities. These are Haversine distances in whole metres, API date parsing and
 * a DateTime ordering that ignores time zones, and bounded queues. They also include grouping,
 * array access by index, the dot encoding that MongoDB field names need, CompareMatrix scores, and
 * the casting and stack-trace helpers from com.li.util.
 */
package com.vallelin

import com.li.util._
import com.vallelin.models.{ Collection, Item, Pin }
import com.vallelin.util.{ ApiDateTimeFormatter, CompareMatrix, Haversine, IterablePartition, JodaDateTimeOrdering, MongoUtil, OptionalArray }
import com.vallelin.util.FiniteQueue._
import org.joda.time.{ DateTime, DateTimeZone }
import org.junit.Assert._
import org.junit.Test

import scala.collection.immutable.{ ListMap, Queue }
import scala.util.Try

class UtilitiesTest {

  @Test def measuresDistancesAndParsesDates(): Unit = {
    // one degree of latitude
    assertEquals(111195L, Haversine(40.0, -75.0, 41.0, -75.0))
    assertEquals(0L, Haversine(40.0, -75.0, 40.0, -75.0))
    assertEquals(new DateTime(2016, 5, 1, 0, 0), ApiDateTimeFormatter("20160501"))
    // A date with dashes is rejected with IllegalArgumentException; the plain yyyyMMdd form
    // parses.
    assertTrue(Try(ApiDateTimeFormatter("2016-05-01")).failed.get.isInstanceOf[IllegalArgumentException])
    val ordering = new JodaDateTimeOrdering
    val utc = new DateTime(2016, 5, 1, 12, 0, DateTimeZone.UTC)
    // The same instant seen in two zones compares equal, so the ordering goes by instant, not by
    // local time.
    assertEquals(0, ordering.compare(utc, utc.withZone(DateTimeZone.forOffsetHours(2))))
    assertTrue(ordering.compare(utc, utc.plusMinutes(1)) < 0)
  }

  @Test def queuesPartitionsAndArrays(): Unit = {
    // enqueueFinite drops from the front to keep at most the given size: (1, 2) plus 3 with limit
    // 2 leaves (2, 3).
    assertEquals(Queue(2, 3), Queue(1, 2).enqueueFinite(3, 2))
    assertEquals(Queue(), Queue(1).enqueueFinite(2, 0))
    val parts = List(1, 2, 3, 4, 5).partitionBy(_ % 2)
    // Each group holds its elements in reverse input order, and a key with no elements gives an
    // empty Seq instead of throwing.
    assertEquals(Map(1 -> Seq(5, 3, 1), 0 -> Seq(4, 2)), parts)
    assertEquals(Seq(), parts(7))
    val array = Array("a", "b")
    assertEquals(Some("b"), array.get(1))
    // A negative index yields None rather than an exception.
    assertEquals(None, array.get(-1))
    assertEquals("z", array.getOrElse(2, "z"))
  }

  @Test def encodesDotsForMongo(): Unit = {
    // The dot becomes a full-width dot, since MongoDB field names cannot hold a dot, and decoding
    // restores it.
    assertEquals("address．city", MongoUtil.encodeDotNotation("address.city"))
    assertEquals("address.city", MongoUtil.decodeDotNotation(MongoUtil.encodeDotNotation("address.city")))
    val item = Item(None, "ref", Map("a.b" -> "x.y"))
    // Only field keys are encoded; the value x.y keeps its plain dot.
    assertEquals(Map("a．b" -> "x.y"), MongoUtil.encodeDotNotation(item).fields)
    val collection = Collection(name = "c", fieldMapping = ListMap("a.b" -> "x"), searchFields = Seq("s.t"))
    assertEquals(collection, MongoUtil.decodeDotNotation(MongoUtil.encodeDotNotation(collection)))
    assertEquals(List("s．t"), MongoUtil.encodeDotNotation(collection).searchFields.toList)
  }

  @Test def scoresComparisonsByTheMatrix(): Unit = {
    val matrix = new CompareMatrix
    val google = Pin(source = "google")
    // A single matching pin from an expected source scores 100.
    assertEquals(100, matrix.calculateCompareScore(Seq(google), Set("google")))
    // two differing fields of twelve points, and a missing pin loses half
    assertEquals(66, matrix.calculateCompareScore(Seq(google.copy(differences = Seq("street", "phone")), Pin(source = "yelp", status = Pin.MISSING)), Set("google", "yelp")))
    // a difference the matrix does not hold scores that pin 0
    assertEquals(50, matrix.calculateCompareScore(Seq(google, Pin(source = "yelp", differences = Seq("website"))), Set("google", "yelp")))
  }

  @Test def castsAndPrintsStackTraces(): Unit = {
    val value: Any = "text"
    assertTrue(value.is[String])
    assertFalse(value.is[Integer])
    assertEquals(Some("text"), value.asOpt[String])
    assertEquals(None, value.asOpt[Integer])
    assertEquals("text", value.as[String])
    val trace = new IllegalStateException("outer", new RuntimeException("inner")).stackTraceAsString
    // The printed trace includes the cause chain, not only the outer exception.
    assertTrue(trace.contains("IllegalStateException: outer") && trace.contains("Caused by: java.lang.RuntimeException: inner"))
  }
}
