/*
 * Exercises RuleManager against the configured rules engine and AuditManager against the audit
 * service, all through the Fixtures' ws, conf and cache. The tests create, update and read plans,
 * run items through a plan one by one, in streamed batches and with each item's own rules, store
 * and delete rejections, and post audit entries. Plans are made under fresh collection ids so the
 * tests don't see each other's plans. A local HTTP server that answers with an HTML 502 checks
 * that a run fails on a reply that isn't JSON.
 */
package com.vallelin.ops

import java.net.InetSocketAddress

import akka.stream.scaladsl.{ Sink, Source }
import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import com.typesafe.config.ConfigFactory
import com.vallelin.Fixtures._
import com.vallelin.models._
import org.junit.Assert._
import org.junit.Test
import play.api.Configuration
import play.api.libs.json.JsObject
import reactivemongo.bson.BSONObjectID

import scala.util.Try

class RuleManagerTest {
  private lazy val rules = new RuleManager(ws, conf, cache)
  private implicit lazy val materializer = app.materializer

  private val required = ValidationCommand("RequiredField", Map("field" -> "zip"))
  private val length = ValidationCommand("FieldLength", Map("field" -> "name", "operator" -> "less_than", "text" -> "10"))

  private def item(fields: (String, String)*) = Item(Some(BSONObjectID.generate.stringify), "ref", fields.toMap)

  @Test def createsUpdatesAndReadsPlans(): Unit = {
    val collectionId = BSONObjectID.generate.stringify
    val geocode = TransformationCommand("Geocode", Map("street" -> "street"))
    val planId = await(rules.createPlan(collectionId, Seq(required, length, required), Seq(geocode)))
    // Rules are counted per engine name, so the repeated required command gives 2. The geocode
    // transformation is missing from getRulePlan at creation but appears in plan() as
    // GeocodeTransformation:bing, and after that getRulePlan holds the fuller map.
    assertEquals(Some(Map("TextValidation:required" -> 2, "TextValidation:length" -> 1)), rules.getRulePlan(collectionId))
    assertEquals(Map("TextValidation:required" -> 2, "TextValidation:length" -> 1, "GeocodeTransformation:bing" -> 1),
      await(rules.plan(planId, collectionId)))
    assertEquals(Some(await(rules.plan(planId, collectionId))), rules.getRulePlan(collectionId))

    // updatePlan answers the same id, and plan() then shows only the new rules, whatever
    // collection id it is read under. An empty plan id gives an empty map.
    assertEquals(planId, await(rules.updatePlan(collectionId, planId, Seq(required), Seq.empty)))
    assertEquals(Map("TextValidation:required" -> 1), await(rules.plan(planId, "other")))
    assertEquals(Map.empty, await(rules.plan("", collectionId)))

    val unknown = ValidationCommand("NoSuchRule", Map.empty)
    // Try wraps the call and not an await, so the unknown name must throw before any future is
    // returned.
    assertTrue(Try(rules.createPlan(BSONObjectID.generate.stringify, Seq(unknown), Seq.empty)).isFailure)
  }

  @Test def runsItemsThroughAPlan(): Unit = {
    val planId = await(rules.createPlan(BSONObjectID.generate.stringify, Seq(required, length), Seq.empty))
    val good = item("name" -> "Cafe", "zip" -> "78701")
    val bad = item("name" -> "A very long name", "zip" -> "")
    val noZip = item("name" -> "Diner")
    // Keyed by item id, so the checks don't depend on the order of the returned items.
    val run = await(rules.runRules(Seq(good, bad, noZip), planId)).map(i => i.id -> i.errors).toMap
    assertEquals(Set.empty, run(good.id))
    assertEquals(Set(Error("TextValidation:required", "zip", "zip is required"), Error("TextValidation:length", "name", "name must be shorter than 10")),
      run(bad.id))
    // the item has no zip, so the engine's error for it is dropped
    assertEquals(Set.empty, run(noZip.id))

    // An empty plan id returns the items unchanged, while an unknown plan id fails the future.
    assertEquals(Seq(bad), await(rules.runRules(Seq(bad), "")))
    assertTrue(Try(await(rules.runRules(Seq(good), "no-such-plan"))).isFailure)

    // an engine behind a gateway that answers with an error page
    val gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    gateway.createContext("/", new HttpHandler {
      def handle(e: HttpExchange): Unit = {
        val body = "<html>Bad gateway</html>".getBytes
        e.sendResponseHeaders(502, body.length)
        e.getResponseBody.write(body)
        e.close()
      }
    })
    gateway.start()
    try {
      // Port 0 let the system pick a free port. The rules url points there, so the manager has to
      // read the HTML 502 page.
      val c = Configuration(ConfigFactory.parseString(s"""rules { url = "http://127.0.0.1:${gateway.getAddress.getPort}", id = x }"""))
      assertTrue(Try(await(new RuleManager(ws, c, cache).runRules(Seq(good), planId))).isFailure)
    } finally gateway.stop(0)
  }

  @Test def streamsBatchesThroughAPlanOrPassesThemOn(): Unit = {
    val planId = await(rules.createPlan(BSONObjectID.generate.stringify, Seq(required), Seq.empty))
    // Even n gets an empty zip, so items 2, 4 and 6 are the three with errors. Batch size 3 splits
    // the 7 items into batches of at most 3.
    val items = (1 to 7).map(n => item("zip" -> (if (n % 2 == 0) "" else "1")))
    val batches = await(rules.runRules(Source(items.toList), Some(planId), 3).runWith(Sink.seq))
    assertEquals(7, batches.map(_.size).sum)
    assertTrue(batches.forall(_.size <= 3))
    assertEquals(3, batches.flatten.count(_.errors.nonEmpty))
    // Without a plan the batches carry the same items in the same order.
    assertEquals(items, await(rules.runRules(Source(items.toList), None, 3).runWith(Sink.seq)).flatten)
  }

  @Test def runsEachItemsOwnRules(): Unit = {
    val shout = Seq(FieldRule("TextTransformation", Seq("upper"), Some(Seq("name"))))
    val prefix = Seq(FieldRule("TextTransformation", Seq("prefix", "The "), Some(Seq("name"))),
      FieldRule("GeocodeTransformation", Seq("bing"), Some(Seq("street"))))
    val a = item("name" -> "cafe")
    val b = item("name" -> "diner")
    // Each item runs its own rule list: a is upper-cased and b gets a prefix. b's geocode rule
    // doesn't touch name, the only field checked.
    val out = await(rules.runRulesAdhoc(Source(List(a -> shout, b -> prefix))).runWith(Sink.seq)).flatten
    assertEquals(Map(a.id -> "CAFE", b.id -> "The diner"), out.map(i => i.id -> i.fields("name")).toMap)
  }

  @Test def storesAndDeletesRejections(): Unit = {
    val itemId = BSONObjectID.generate.stringify
    assertTrue(await(rules.storeRejection(itemId, "zip")))
    assertTrue(await(rules.storeRejection(itemId, "name")))
    // Of zip and phone only zip was stored, so 1. Name is still left, so deleting all rejections
    // for the item and an unknown id gives 1, and a second call gives 0.
    assertEquals(1, await(rules.deleteRejections(Set(Rejection(itemId, Set("zip", "phone"))))))
    assertEquals(1, await(rules.deleteAllRejections(Set(itemId, BSONObjectID.generate.stringify))))
    assertEquals(0, await(rules.deleteAllRejections(Set(itemId))))
  }

  @Test def auditPostsTheEntryAndNeedsItsUrl(): Unit = {
    val message = s"entry ${BSONObjectID.generate.stringify}"
    new AuditManager(ws, conf).audit(Audit("now", "host", "workbench", "INFO", "dev", "client", "user", "import", message))
    val log = conf.getString("audit.url").get + "/log"
    // audit is not awaited, so the log is polled up to 50 times, sleeping 100 ms only after a
    // miss.
    assertTrue((1 to 50).exists { _ =>
      await(ws.url(log).get()).json.as[Seq[JsObject]].exists(e => (e \ "Message").as[String] == message) || { Thread.sleep(100); false }
    })
    // Without audit.url the manager fails at construction with IllegalArgumentException.
    assertTrue(Try(new AuditManager(ws, play.api.Configuration.empty)).failed.get.isInstanceOf[IllegalArgumentException])
  }
}
