/*
 * Checks ItemDao's aggregation helpers on three saved items: two in Austin scoring 50 and 70, and
 * one in Dallas scoring 90. The Austin items carry three errors between them, two on zip and one
 * on name. Streaming finds are checked through both iteratees and Akka Streams, and bulkSave is
 * fed from an Enumerator. A small MongoDao over plain documents covers the array average.
 */
package com.vallelin.models

import com.li.util.{ MongoDao, NoQueryResultsException }
import com.vallelin.Fixtures._
import akka.stream.scaladsl.Sink
import org.junit.Assert._
import org.junit.Test
import play.api.libs.iteratee.{ Enumerator, Iteratee }
import play.api.libs.json.{ JsNumber, JsString }
import reactivemongo.bson.{ BSONDocument, BSONObjectID }

import scala.util.Try

class ItemStatsTest {
  import scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Each call uses a new collection, so counts only ever reflect the three items saved here.
   */
  private def savedDao(): ItemDao = {
    val dao = new ItemDao(db, BSONObjectID.generate.stringify)
    def item(city: String, errors: Set[Error], score: Int) =
      Item(Some(BSONObjectID.generate.stringify), dao.refId, Map("city" -> city), errors = errors, metaData = Some(Map("score" -> score)))
    val required = Error("TextValidation:required", "zip", "zip is required")
    val length = Error("TextValidation:length", "name", "too long")
    await(dao.save(List(item("Austin", Set(required, length), 50), item("Austin", Set(required), 70),
      item("Dallas", Set.empty, 90))))
    dao
  }

  @Test def countsValuesOfAFieldAndOfAnArrayField(): Unit = {
    val dao = savedDao()
    // Counts come back ordered from highest to lowest here, Austin 2 before Dallas 1.
    assertEquals(Seq((JsString("Austin"), 2), (JsString("Dallas"), 1)), await(dao.statsField("fields.city", BSONDocument.empty)))
    // Unwinding the errors array counts zip twice and name once.
    assertEquals(Seq(List(JsString("zip"), JsNumber(2)), List(JsString("name"), JsNumber(1))),
      await(dao.statsArrayField("errors", Seq("field" -> "errors.field"), BSONDocument.empty)))
    assertEquals(Map("fields.city" -> Map("Austin" -> 2, "Dallas" -> 1)), await(dao.drillDownField("fields.city", BSONDocument.empty)))
    // Counts are grouped first by error code, then by the field each error names.
    assertEquals(Map("TextValidation:required" -> Map("zip" -> 2), "TextValidation:length" -> Map("name" -> 1)),
      await(dao.drillDownArrayFields("errors", "error", "field", BSONDocument.empty)))
    // Only Austin appears, because it is the only value held by more than one item.
    assertEquals(Seq((JsString("fields.city"), Map("Austin" -> 2))), await(dao.findDuplicates(Seq("fields.city"), BSONDocument.empty)))
    // Flattening yields one entry per array element: 2 + 1 + 0 = 3.
    assertEquals(3, await(dao.flattenArrayField("errors", BSONDocument.empty)).size)
    // An item with an empty city is added, and the drill-down below still leaves it out.
    await(dao.save(List(Item(Some(BSONObjectID.generate.stringify), dao.refId, Map("city" -> "")))))
    assertEquals(Map("fields.city" -> Map("Austin" -> 2, "Dallas" -> 1)), await(dao.drillDownField("fields.city", BSONDocument.empty)))
  }

  @Test def averagesAFieldAndFailsWhenNothingMatches(): Unit = {
    val dao = savedDao()
    // (50 + 70 + 90) / 3 = 70, and Austin alone gives (50 + 70) / 2 = 60; a query matching nothing
    // raises NoQueryResultsException instead of returning a number.
    assertEquals(70.0, await(dao.statsAverage("metaData.score", BSONDocument.empty)), 0.001)
    assertEquals(60.0, await(dao.statsAverage("metaData.score", BSONDocument("fields.city" -> "Austin"))), 0.001)
    assertTrue(Try(await(dao.statsAverage("metaData.score", BSONDocument("fields.city" -> "Waco")))).failed.get.isInstanceOf[NoQueryResultsException])
    // group output names cannot hold dots, so statsArrayAverage averages top-level fields
    assertEquals(Stream(Map("score" -> 80.0)), await(new Readings(Seq(70, 90)).statsArrayAverage(Seq("score"), BSONDocument.empty)))
  }

  @Test def streamsMatchingItemsAndSavesAStream(): Unit = {
    val dao = savedDao()
    val austin = BSONDocument("fields.city" -> "Austin")
    assertEquals(2, await(dao.findEnum(austin) |>>> Iteratee.getChunks[Item]).size)
    assertEquals(2, await(dao.findSource(austin)(app.materializer).runWith(Sink.seq)(app.materializer)).size)

    val more = (1 to 3).map(n => Item(Some(BSONObjectID.generate.stringify), dao.refId, Map("city" -> s"c$n"))).toList
    // bulkSave emits each item it saves, which brings the count from 3 to 6.
    assertEquals(more.map(_.id).toSet, await(dao.bulkSave(Enumerator(more: _*)) |>>> Iteratee.getChunks[Item]).map(_.id).toSet)
    assertEquals(6, await(dao.count()))
    // an item that cannot be written fails first, and the later saves still come through
    val broken = more.head.copy(id = Some(BSONObjectID.generate.stringify), metaData = Some(Map("f" -> 1.5f)))
    assertEquals(more.map(_.id).toSet, await(dao.bulkSave(Enumerator(broken :: more: _*)) |>>> Iteratee.getChunks[Item]).map(_.id).toSet)
  }

  /** Documents of one top-level number each. */
  class Readings(values: Seq[Int]) extends MongoDao[String, BSONDocument](db) {
    /**
     * A random collection name per instance and identity reader and writer let raw documents pass
     * through; the constructor saves the values before any query runs.
     */
    val collectionName = "readings" + BSONObjectID.generate.stringify
    implicit def bsonReader = reactivemongo.bson.BSONDocumentIdentity
    implicit def bsonWriter = reactivemongo.bson.BSONDocumentIdentity
    await(save(values.map(v => BSONDocument("_id" -> BSONObjectID.generate, "score" -> v)).toList))
  }
}
