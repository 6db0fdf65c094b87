package com.vallelin.models

import com.li.util.bson.BsonUtil
import com.vallelin.Fixtures._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.iteratee.Iteratee
import reactivemongo.api.collections.bson.BSONCollection
import reactivemongo.bson.{ BSONDocument, BSONObjectID }

import scala.collection.immutable.ListMap

class CollectionDaoTest {
  import scala.concurrent.ExecutionContext.Implicits.global

  @Test def aCollectionKeepsItsDottedNamesAndFieldOrder(): Unit = {
    val dao = new CollectionDao(db)
    // Dotted keys in every map and seq test encoding on save and decoding on read; the keys are
    // out of alphabetical order, so ListMap order must survive.
    val saved = Collection(Some(BSONObjectID.generate.stringify), "stores", "plan1",
      fieldMapping = ListMap("z.name" -> DataType.ID, "a.street" -> "street", "m.city" -> "city"),
      serviceMapping = Map("google.id" -> "g"), searchFields = Seq("z.name"), conflictMapping = Map("a.street" -> "x"),
      duplicateFields = Seq("m.city"), resultsFragment = Map("r.k" -> "v"))
    await(dao.save(saved))
    val read = await(dao.requireById(saved.id.get))
    // The dates are taken from what was read, so only the other fields are compared.
    assertEquals(saved.copy(dateCreated = read.dateCreated, lastUpdated = read.lastUpdated), read)
    assertEquals(List("z.name", "a.street", "m.city"), read.fieldMapping.keys.toList)
    // findIdField returns the key mapped to DataType.ID.
    assertEquals(Some("z.name"), read.findIdField)
  }

  @Test def streamsTheIdsOfActiveCollectionsOnly(): Unit = {
    val dao = new CollectionDao(db)
    val active = Collection(Some(BSONObjectID.generate.stringify), "open")
    val inactive = Collection(Some(BSONObjectID.generate.stringify), "closed", active = false)
    await(dao.save(List(active, inactive)))
    // The shared database may hold other tests' collections, so only membership is checked, not
    // the whole list.
    val ids = await(dao.findActiveCollectionIds() |>>> Iteratee.getChunks[String])
    assertTrue(ids.contains(active.id.get))
    assertFalse(ids.contains(inactive.id.get))
  }

  @Test def eventsAndScoreChecksAreKeptInCappedCollections(): Unit = {
    val events = new CollectionEventDao(db)
    val item = Item(Some(BSONObjectID.generate.stringify), "ref", Map("name" -> "x"))
    val collectionId = BSONObjectID.generate.stringify
    await(events.save(CollectionEvent(collectionId, CollectionEvent.UPDATE, Map("state" -> CollectionEventState.COMPLETE), item = Some(item))))
    val event = await(events.findOne(BSONDocument("collectionId" -> collectionId))).get
    // CollectionEventState.COMPLETE is stored and read back as the string "complete".
    assertEquals(Map("state" -> "complete"), event.status)
    assertEquals(Some(item.fields), event.item.map(_.fields))
    assertTrue(cappedSoon(events.collection))

    val scores = new ScoreDao(db)
    val check = ScoreCheck("item1", collectionId, Some("plan"), None, new DateTime("2016-05-01T10:00:00Z"))
    await(scores.save(check))
    assertEquals(Some(check), await(scores.findOne(BSONDocument("collectionId" -> collectionId))))
    assertTrue(cappedSoon(scores.collection))
    val created = db.collection[BSONCollection]("capped" + collectionId)
    // cappedCollection, given the collection named "capped" plus the id, yields a collection whose
    // stats report it capped.
    assertTrue(await(BsonUtil.cappedCollection(created).flatMap(_.stats())).capped)
  }

  /** The DAOs make their collection capped in the background. */
  private def cappedSoon(c: BSONCollection) = (1 to 50).exists { _ => await(c.stats()).capped || { Thread.sleep(100); false } }

  @Test def aLoadedCompareExclusionIsSeenByEvaluate(): Unit = {
    val dao = new MongoCompareExceptionDao(db)
    val collectionId = BSONObjectID.generate.stringify
    // With nothing loaded for a new collection id, evaluate is false.
    assertFalse(dao.evaluate(collectionId, "street", "1 Main Street", "1 Main St."))
    dao.load(CompareEvaluation(None, collectionId, Seq(CompareExclude("street", Map("Street" -> Seq("St.", "Str"))))))
    // The match ignores case and doubled spaces, and St. may stand for Street in the street field.
    assertTrue(dao.evaluate(collectionId, "street", "1 main  street", "1 Main St."))
    // Road has no exclusion, so the values still count as different.
    assertFalse(dao.evaluate(collectionId, "street", "1 Main Road", "1 Main St."))
    // Exclusions are per field; the street rule does not apply to city.
    assertFalse(dao.evaluate(collectionId, "city", "1 Main Street", "1 Main St."))
    dao.load(CompareEvaluation(None, collectionId, Seq(CompareExclude("city", Map("Saint" -> Seq("St."))))))
    // A second load for the same collection replaces the first, so the street exclusion no longer
    // holds.
    assertFalse(dao.evaluate(collectionId, "street", "1 Main Street", "1 Main St."))
  }
}
