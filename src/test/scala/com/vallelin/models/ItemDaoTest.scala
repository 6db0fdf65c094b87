package com.vallelin.models

import com.vallelin.Fixtures._
import org.junit.Assert._
import org.junit.Test
import reactivemongo.bson.{ BSONDocument, BSONObjectID }

class ItemDaoTest {

  private def newDao = new ItemDao(db, BSONObjectID.generate.stringify)

  private def item(dao: ItemDao, name: String, extra: (String, String)*) =
    Item(Some(BSONObjectID.generate.stringify), dao.refId, Map("name" -> name) ++ extra)

  @Test def savesAndReadsBackAnItemWithAllItsParts(): Unit = {
    val dao = newDao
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
    assertEquals(List("b", "c"), await(dao.find(BSONDocument.empty, 1, Some(2), sortBy = BSONDocument("fields.name" -> 1))).map(_.fields("name")))
    assertEquals(Some("c"), await(dao.findOne(BSONDocument("fields.name" -> "c"))).map(_.fields("name")))
    assertEquals(List("a"), await(dao.findAll(0, Some(1), Some(BSONDocument("fields" -> 1)), BSONDocument("fields.name" -> 1))).map(_.fields("name")))

    await(dao.update(BSONDocument("fields.name" -> "a"), BSONDocument("$set" -> BSONDocument("verified" -> true))))
    assertTrue(await(dao.findById(items.head.id.get)).get.verified)
    val updated = await(dao.updated(items(1).id.get)(i => i.copy(fields = i.fields + ("name" -> "bb"))))
    assertEquals(Some("bb"), updated.map(_.fields("name")))
    await(dao.bulkUpdate(BSONDocument.empty, BSONDocument("$set" -> BSONDocument("crowdSourceKey" -> "k"))))
    assertEquals(4, await(dao.count(BSONDocument("crowdSourceKey" -> "k"))))

    await(dao.delete(items.head.id.get))
    await(dao.delete(List.empty[String]))
    assertEquals(3, await(dao.count()))
    await(dao.delete(List(items(1).id.get, items(2).id.get)))
    assertEquals(1, await(dao.count()))
    await(dao.deleteAll())
    assertEquals(0, await(dao.count()))
  }

  @Test def requireByIdOfAMissingItemFails(): Unit = {
    try { await(newDao.requireById(BSONObjectID.generate.stringify)); fail() }
    catch { case _: NoSuchElementException => }
  }

  @Test def clearApiRemovesOnlyThatThirdParty(): Unit = {
    val dao = newDao
    val saved = item(dao, "x").copy(apiIds = Some(Map("google" -> "g", "yelp" -> "y")))
    await(dao.save(saved))
    await(dao.clearApi(BSONDocument.empty, "google"))
    assertEquals(Some(Map("yelp" -> "y")), await(dao.findById(saved.id.get)).get.apiIds)
  }
}
