package com.li.util

import com.vallelin.Fixtures.await
import com.vallelin.models.{ Item, ItemDao }
import org.junit.Assert._
import org.junit.Test
import reactivemongo.bson.BSONObjectID

/** Surefire runs each test class in a JVM of its own, so this is the first use of the connection. */
class MongoDaoTest {

  @Test def theFirstDatabaseIsTheConfiguredOneAndTakesWritesAtOnce(): Unit = {
    val items = new ItemDao(MongoDao.database(), "c1")
    val item = Item(Some(BSONObjectID.generate.stringify), "c1", Map("name" -> "Cafe"))
    assertEquals(List(item.id), await(items.save(List(item))).map(_.id))
    assertEquals("locator", MongoDao.database().name)
    assertEquals("other", MongoDao.database("other").name)
  }
}
