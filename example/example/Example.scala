/*
 * Runs the library end to end as a caller would. It starts a Play application to get a WSClient,
 * CacheApi and Configuration, saves a collection and two items to MongoDB, builds a validation
 * plan through RuleManager and runs it on the saved items. It then scores each checked item with
 * ItemScore and parses a US address. Every step blocks on its future through await, so the steps
 * run strictly in order and each one can use what the step before returned, as the plan run uses
 * the items that the save gave back.
 */
package example

import com.li.util.MongoDao
import com.li.util.address_us.AddressParserUS
import com.typesafe.config.ConfigFactory
import com.vallelin.models._
import com.vallelin.ops.{ AuditManager, ItemScore, RuleManager }
import play.api.Play
import play.api.cache.CacheApi
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.ws.WSClient
import reactivemongo.bson.BSONObjectID

import scala.collection.immutable.ListMap
import scala.concurrent.duration._
import scala.concurrent.{ Await, Future }
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Uses the library as a caller does, against the services that application.conf names:
 * bash stubs/with-stand-ins.sh mvn -q -B test-compile exec:exec
 */
object Example extends App {
  /**
   * Each blocked call may take up to 30 seconds; a slower future throws a TimeoutException, and
   * the finally block still stops the application.
   */
  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  // A Play application gives the WSClient, the Configuration and the CacheApi
  val app = new GuiceApplicationBuilder().build()
  // The application is started before any injector lookup, so the WSClient and CacheApi come from
  // a running app.
  Play.start(app)
  val ws = app.injector.instanceOf[WSClient]
  val cache = app.injector.instanceOf[CacheApi]
  val conf = app.configuration

  try {
    val db = MongoDao.database()

    // The id is generated here rather than left to the DAO, because the lines after it read
    // stores.id.get.
    val stores: Collection = Collection(Some(BSONObjectID.generate.stringify), "Coffee shops",
      fieldMapping = ListMap("name" -> "name", "zip" -> "postal", "email" -> "email"))
    await(new CollectionDao(db).save(stores))
    println(s"Saved collection '${stores.name}' (${stores.id.get})")

    val items = new ItemDao(db, stores.id.get)
    // The second item's empty zip and non-address email are the values that the RequiredField and
    // DataType rules of the plan below check.
    val saved: List[Item] = await(items.save(List(
      Item(Some(BSONObjectID.generate.stringify), stores.id.get, Map("name" -> "Blue Bottle", "zip" -> "78701", "email" -> "hi@blue.example")),
      Item(Some(BSONObjectID.generate.stringify), stores.id.get, Map("name" -> "Cafe", "zip" -> "", "email" -> "not an email")))))
    println(s"Saved ${await(items.count())} items")

    val rules = new RuleManager(ws, conf, cache)
    val planId: String = await(rules.createPlan(stores.id.get, Seq(
      ValidationCommand("RequiredField", Map("field" -> "zip")),
      ValidationCommand("DataType", Map("field" -> "email", "text" -> "email"))), Seq.empty))
    val checked: Seq[Item] = await(rules.runRules(saved, planId))
    checked.foreach(i => println(s"${i.fields("name")}: ${if (i.errors.isEmpty) "no errors" else i.errors.map(_.msg).mkString(", ")}"))

    val scorer = new ItemScore(rules, new AuditManager(ws, conf), conf)
    checked.foreach(i => println(s"${i.fields("name")} scores ${await(scorer.score(i, planId)).metaData.get("score")}"))

    val address = AddressParserUS(ConfigFactory.load()).parseAddress("600 Congress Avenue Suite 200, Austin, Texas 78701-3232")
    println(s"Parsed address: $address")
  } finally {
    Play.stop(app)
    // Exit comes after stop, so the application shuts down before the JVM ends.
    System.exit(0)
  }
}
