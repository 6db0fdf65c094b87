/*
 * Exercises ItemDao against the shared test database from Fixtures, with every asynchronous result
 * unwrapped by await before asserting. Each test builds its own dao with a freshly generated ref
 * id, so items saved by one test never show up in another's counts or queries. Items go in through
 * save and come back through id lookups, paged queries, updates, deletes, text search and
 * geospatial queries. Together the tests pin down the offsets, limits, sort orders and failure
 * types that callers of the dao rely on.
 */
package com.vallelin.models

import com.vallelin.Fixtures._
import org.junit.Assert._
import org.junit.Test
import reactivemongo.bson.{ BSONDocument, BSONObjectID }

import scala.util.Try

class ItemDaoTest {

  /**
   * A def rather than a val, so each call gets a new random ref id and therefore its own set of
   * items.
   */
  private def newDao = new ItemDao(db, BSONObjectID.generate.stringify)

  /**
   * The item belongs to the dao's ref id and gets a fresh id; extra pairs are added after name, so
   * an extra "name" key would replace it.
   */
  private def item(dao: ItemDao, name: String, extra: (String, String)*) =
    Item(Some(BSONObjectID.generate.stringify), dao.refId, Map("name" -> name) ++ extra)

  @Test def savesAndReadsBackAnItemWithAllItsParts(): Unit = {
    val dao = newDao
    // Every optional part is filled so the round trip checks how each one is stored; loc is
    // longitude first, as the findNear test below also assumes.
    val saved = item(dao, "Cafe Uno", "address.street" -> "1 Main St").copy(
      errors = Set(Error("TextValidation:required", "zip", "zip is required")),
      suggestions = Set(RuleSuggestion("usps", "AddressSuggestions", Map("address.street" -> Seq("1 Main Street")), true)),
      conflicts = Set(Conflict("phone", "555", "crowd")),
      pins = Some(Map("google" -> Pin(lat = Some(40.0), long = Some(-75.0), name = "Cafe Uno"))),
      compareStatus = Some(Seq(CompareStatus("google", Pin.MATCH))),
      metaData = Some(Map("score" -> 90, "source" -> "import")),
      loc = Some(Seq(-75.0, 40.0)),
      apiIds = Some(Map("google" -> "g1", "yelp" -> "y1")))
    await(dao.save(saved))

    val read = await(dao.requireById(saved.id.get))
    assertEquals(saved.fields, read.fields)
    assertEquals(saved.errors, read.errors)
    assertEquals(saved.suggestions, read.suggestions)
    assertEquals(saved.conflicts, read.conflicts)
    // Pins are checked only by name here, not compared as whole values.
    assertEquals("Cafe Uno", read.pins.get("google").name)
    assertEquals(saved.compareStatus, read.compareStatus)
    assertEquals(90, read.metaData.get("score"))
    assertEquals(saved.loc, read.loc)
    assertEquals(saved.apiIds, read.apiIds)
  }

  @Test def findsCountsUpdatesAndDeletes(): Unit = {
    val dao = newDao
    val items = List("a", "b", "c", "d").map(item(dao, _))
    await(dao.save(items))
    assertEquals(4, await(dao.count()))
    // Sorted by name the items are a, b, c, d; skipping 1 and taking 2 gives b and c, so the
    // second argument is the offset and the third the limit.
    assertEquals(List("b", "c"), await(dao.find(BSONDocument.empty, 1, Some(2), sortBy = BSONDocument("fields.name" -> 1))).map(_.fields("name")))
    assertEquals(Some("c"), await(dao.findOne(BSONDocument("fields.name" -> "c"))).map(_.fields("name")))
    // The projection keeps only fields, which is still enough to read the name back.
    assertEquals(List("a"), await(dao.findAll(0, Some(1), Some(BSONDocument("fields" -> 1)), BSONDocument("fields.name" -> 1))).map(_.fields("name")))

    // update passes a raw Mongo $set through, and the change appears as the item's verified flag.
    await(dao.update(BSONDocument("fields.name" -> "a"), BSONDocument("$set" -> BSONDocument("verified" -> true))))
    assertTrue(await(dao.findById(items.head.id.get)).get.verified)
    // updated reads the item by id, applies the function, stores the result and returns the new
    // version as an Option.
    val updated = await(dao.updated(items(1).id.get)(i => i.copy(fields = i.fields + ("name" -> "bb"))))
    assertEquals(Some("bb"), updated.map(_.fields("name")))
    // An empty selector makes bulkUpdate reach all four items, as the count by crowdSourceKey
    // confirms.
    await(dao.bulkUpdate(BSONDocument.empty, BSONDocument("$set" -> BSONDocument("crowdSourceKey" -> "k"))))
    assertEquals(4, await(dao.count(BSONDocument("crowdSourceKey" -> "k"))))

    await(dao.delete(items.head.id.get))
    // Deleting an empty id list succeeds and removes nothing, so the count drops from 4 to 3 only
    // because of the single delete above.
    await(dao.delete(List.empty[String]))
    assertEquals(3, await(dao.count()))
    await(dao.delete(List(items(1).id.get, items(2).id.get)))
    assertEquals(1, await(dao.count()))
    await(dao.deleteAll())
    assertEquals(0, await(dao.count()))
  }

  @Test def requireByIdOfAMissingItemFails(): Unit = {
    // requireById of an id that was never saved must fail with NoSuchElementException; fail() is
    // reached only if it returns.
    try { await(newDao.requireById(BSONObjectID.generate.stringify)); fail() }
    catch { case _: NoSuchElementException => }
  }

  @Test def clearApiRemovesOnlyThatThirdParty(): Unit = {
    val dao = newDao
    val saved = item(dao, "x").copy(apiIds = Some(Map("google" -> "g", "yelp" -> "y")))
    await(dao.save(saved))
    // With an empty selector, clearApi removes the google key from apiIds and leaves the yelp key
    // in place.
    await(dao.clearApi(BSONDocument.empty, "google"))
    assertEquals(Some(Map("yelp" -> "y")), await(dao.findById(saved.id.get)).get.apiIds)
  }

  @Test def textSearchFindsTheItemsWhoseIndexedFieldsHoldTheWord(): Unit = {
    val dao = newDao
    val items = List(item(dao, "Blue Cafe", "city" -> "Austin"), item(dao, "Red Diner", "city" -> "Blue Springs"),
      item(dao, "Green Grocer", "city" -> "Dallas"), item(dao, "Blue Moon", "city" -> "Waco"))
    await(dao.save(items))
    // The text index over name and city must exist before searchWithCount can match words.
    assertTrue(await(dao.textSearchIndex(List("name", "city"))))

    // "blue" matches Blue Cafe and Blue Moon by name and Red Diner by its city, Blue Springs, so
    // the count is 3 while a page of limit 2, sorted by name, holds only the first two.
    val (found, count) = await(dao.searchWithCount("blue", 0, Some(2), None, BSONDocument("fields.name" -> 1)))
    assertEquals(3, count)
    assertEquals(List("Blue Cafe", "Blue Moon"), found.map(_.fields("name")))
    assertEquals(List("Red Diner"), await(dao.searchWithCount("blue", 2, Some(2), None, BSONDocument("fields.name" -> 1)))._1.map(_.fields("name")))
    // A query of the form "id:<id>" looks up that one item directly instead of running a text
    // search, and reports a count of 1.
    assertEquals((List(items(2).id), 1), await(dao.searchWithCount(s"id:${items(2).id.get}", 0, None, None)) match {
      case (l, n) => (l.map(_.id), n)
    })
    // There is no await here, so the failure for an invalid id is thrown while the call is being
    // built, not inside the returned Future.
    assertTrue(Try(dao.searchWithCount("id:nope", 0, None, None)).failed.get.isInstanceOf[IllegalStateException])
    assertEquals(List("Green Grocer"), await(dao.advancedSearch(BSONDocument("fields.city" -> "Dallas"), 0, None)).map(_.fields("name")))
  }

  @Test def findsItemsNearAPointNearestFirstWithinBoundsAndLimits(): Unit = {
    val dao = newDao
    // Item nN sits at longitude -75.0 + N*0.01 and latitude 40.0, so n40 is at -74.6 and
    // neighbouring items are 0.01 apart.
    val items = (1 to 60).map(n => item(dao, s"n$n").copy(loc = Some(Seq(-75.0 + n * 0.01, 40.0)))).toList
    await(dao.save(items))
    // The expected set is the ring around n40 with offsets between 0.015 and 0.125: n28 (0.12) is
    // inside, while n27 (0.13), n39 (0.01) and n40 itself are outside.
    val near = await(dao.findNear(-74.6, 40.0, Some(0.125), Some(0.015), limit = None)).map(_.fields("name").drop(1).toInt)
    assertEquals(((28 to 38) ++ (42 to 52)).toSet, near.toSet)
    // Distances from n40 must come out in non-decreasing order, so the nearest items come first.
    assertEquals(near.map(n => math.abs(n - 40)).sorted, near.map(n => math.abs(n - 40)))
    // With 60 items stored, no limit yields 25 results and a limit of 80 yields only 50; a limit
    // of 1 returns n1, the item closest to -75.0.
    assertEquals(25, await(dao.findNear(-75.0, 40.0, None, None, limit = None)).size)
    assertEquals(50, await(dao.findNear(-75.0, 40.0, None, None, limit = Some(80))).size)
    assertEquals("n1", await(dao.findNear(-75.0, 40.0, None, None, limit = Some(1))).head.fields("name"))
  }

  @Test def findsItemsWithinABoxAndAPolygon(): Unit = {
    val dao = newDao
    val items = List(item(dao, "in").copy(loc = Some(Seq(-75.0, 40.0))), item(dao, "east").copy(loc = Some(Seq(-73.0, 40.0))),
      item(dao, "hole").copy(loc = Some(Seq(-74.5, 40.5))))
    await(dao.save(items))
    // The box from (-76, 39) to (-74, 41) contains "in" and "hole" but not "east" at -73.
    assertEquals(Set("in", "hole"), await(dao.findWithinBoundingBox(-76.0, 39.0, -74.0, 41.0, limit = None)).map(_.fields("name")).toSet)
    val outer = Seq(Seq(-76.0, 39.0), Seq(-74.0, 39.0), Seq(-74.0, 41.0), Seq(-76.0, 41.0), Seq(-76.0, 39.0))
    val hole = Seq(Seq(-74.6, 40.4), Seq(-74.4, 40.4), Seq(-74.4, 40.6), Seq(-74.6, 40.6), Seq(-74.6, 40.4))
    // The second ring acts as a hole in the polygon; the "hole" item at (-74.5, 40.5) lies inside
    // it, so only "in" is found.
    assertEquals(List("in"), await(dao.findWithinPolygon(Seq(outer, hole), limit = None)).map(_.fields("name")))
  }
}
