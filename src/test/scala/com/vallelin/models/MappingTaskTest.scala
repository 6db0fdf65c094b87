/*
 * Exercises the mapping service client. This covers MappingTask templates and request builders
 * that read mapping.url and mapping.id from the Play configuration. It also covers third-party
 * export calls that write audit entries, and store queries built from item values through
 * templates of ${...} placeholders. Most tests use the conf and ws from Fixtures; one starts a
 * local HttpServer that answers with chosen HTTP statuses.
 */
package com.vallelin.models

import java.net.InetSocketAddress

import com.sun.net.httpserver.{ HttpExchange, HttpHandler, HttpServer }
import com.typesafe.config.ConfigFactory
import com.vallelin.Fixtures._
import com.vallelin.exceptions.NotFoundException
import com.vallelin.ops.AuditOps
import org.junit.Assert._
import org.junit.Test
import play.api.Configuration
import play.api.libs.json.Json
import reactivemongo.bson.BSONObjectID

import scala.collection.immutable.ListMap
import scala.util.Try

class MappingTaskTest {

  /**
   * Builds a new MappingTask from a configuration, a web client and an audit sink; passing in an
   * Audits instance lets a test inspect the entries.
   */
  private def mapping(audits: AuditOps = new Audits, c: Configuration = conf) = new MappingTask()(c, ws, audits)

  private val template = ListMap("name" -> "${fields.name}", "city" -> "${fields.city}")

  @Test def createsReadsPatchesAndListsTemplates(): Unit = {
    val exportName = s"stores${BSONObjectID.generate.stringify}"
    // Two templates created for the same export get different ids, and getMapping then returns
    // both.
    val id = await(mapping().createTemplate(exportName, template))
    val withOptions = await(mapping().createTemplate(exportName, template, Some(FileOptions("CSV", "out.csv", "bucket"))))
    assertNotEquals(id, withOptions)
    assertEquals(template, await(mapping().getTemplate(id)))
    // addFileOptions and patchTemplateNoFileOptions both return the stored template body
    // unchanged.
    assertEquals(template, await(mapping().addFileOptions(id, "CSV", "stores.csv", "collection", exportName)))
    assertEquals(template, await(mapping().patchTemplateNoFileOptions(withOptions)))
    assertEquals(Seq(template, template), await(mapping().getMapping(exportName)))
  }

  @Test def requestsNeedTheMappingSettings(): Unit = {
    implicit val client = ws
    val noId = Configuration(ConfigFactory.parseString("mapping.url = \"http://127.0.0.1:1\""))
    val calls = Seq(() => new CreateTemplate()(noId, ws), () => new GetMapping()(noId, ws), () => new TemplateQuery()(noId, ws),
      () => new PatchTemplateQuery()(noId, ws), () => new CreateTemplate()(Configuration.empty, ws), () => new ThirdPartyApiCall()(Configuration.empty))
    // Every builder must throw IllegalStateException at construction: the first four lack
    // mapping.id, and the last two get an empty configuration.
    assertTrue(calls.forall(c => Try(c()).failed.get.isInstanceOf[IllegalStateException]))
    // With both settings present, the template request is <url>/api/v1/template/<template
    // id>?id=<mapping.id>.
    assertEquals("http://127.0.0.1:1/api/v1/template/t1?id=x",
      new TemplateQuery()(Configuration(ConfigFactory.parseString("mapping { url = \"http://127.0.0.1:1\", id = x }")), ws)("t1").url)
  }

  @Test def exportsThroughTheThirdPartyCallWithAudits(): Unit = {
    val audits = new Audits
    val id = await(mapping().createTemplate("stores", template))
    // The posted row fills name from the given value and leaves city empty because no value is
    // given for it; two audit entries are written, the last one describing the POST body.
    val body = await(mapping(audits).getThirdPartyResponse(ApiCallInfo(id, "sync"), Seq(Map("${fields.name}" -> "Cafe")), "ann", "coll"))
    assertEquals(Json.arr(Json.obj("name" -> "Cafe", "city" -> "")), Json.parse(body) \ "results" get)
    assertEquals(2, audits.entries.size)
    assertTrue(audits.entries.last.Message.startsWith("POST body"))
    // An unknown template id fails with NotFoundException.
    assertTrue(Try(await(mapping().getThirdPartyResponse(ApiCallInfo("unknown", "sync"), Seq.empty, "ann", "coll"))).failed.get.isInstanceOf[NotFoundException])
  }

  @Test def failedExportStatusesFailTheCall(): Unit = {
    // answers the status named by the operation
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", new HttpHandler {
      def handle(e: HttpExchange): Unit = {
        // The operation from ApiCallInfo arrives as the fourth path segment and is read as the
        // status to send.
        val status = e.getRequestURI.getPath.split("/")(4).toInt
        val body = (if (status == 502) "<html>Bad gateway</html>" else "{}").getBytes
        // A length of -1 tells HttpServer to send no body, which a 204 response requires.
        if (status == 204) e.sendResponseHeaders(status, -1)
        else { e.sendResponseHeaders(status, body.length); e.getResponseBody.write(body) }
        e.close()
      }
    })
    server.start()
    try {
      val c = Configuration(ConfigFactory.parseString(s"""mapping.url = "http://127.0.0.1:${server.getAddress.getPort}""""))
      def failure(status: Int) = Try(await(mapping(new Audits, c).getThirdPartyResponse(ApiCallInfo("t", status.toString), Seq.empty, "ann", "coll"))).failed.get
      // 400 maps to NotFoundException, 403 to IllegalAccessException, and 500 or a 502 with an
      // HTML body to IllegalStateException; a 204 returns an empty string.
      assertTrue(failure(400).isInstanceOf[NotFoundException])
      assertTrue(failure(403).isInstanceOf[IllegalAccessException])
      assertTrue(failure(500).isInstanceOf[IllegalStateException])
      assertTrue(failure(502).isInstanceOf[IllegalStateException])
      assertEquals("", await(mapping(new Audits, c).getThirdPartyResponse(ApiCallInfo("t", "204"), Seq.empty, "ann", "coll")))
    } finally server.stop(0)
  }

  @Test def buildsApiStoreQueriesFromTheMappedValues(): Unit = {
    val item = Item(Some(BSONObjectID.generate.stringify), "coll", Map("name" -> "Cafe Uno", "street" -> "1 Main St", "state" -> "TX",
      "phone" -> "5125550100", "country" -> ""), loc = Some(Seq(-97.7, 30.2)), apiIds = Some(Map("yelp" -> "y1")))
    val storeTemplate = Map("brand" -> "${fields.name}", "street" -> "${fields.street}", "state" -> "${fields.state}", "phone" -> "${fields.phone}",
      "country" -> "${fields.country}", "lat" -> "${loc.latitude}", "long" -> "${loc.longitude}", "sites" -> "google,yelp", "extra" -> "${fields.nope}")
    // ${loc.latitude} takes the second loc element (30.2), an unknown field maps to "", and lat is
    // omitted entirely when loc is None.
    val values = mapping().getMappedValues(item, storeTemplate)
    assertEquals(Some("30.2"), values.get("lat"))
    assertEquals(Some(""), values.get("extra"))
    assertEquals(None, mapping().getMappedValues(item.copy(loc = None), storeTemplate).get("lat"))

    val request = mapping().createApiStoreQuery(item, storeTemplate)
    // The empty country becomes US, and the sites list is split on commas.
    assertEquals(("Cafe Uno", "US", Some(30.2), Some(-97.7), List("google", "yelp")), (request.brand, request.country, request.lat, request.long, request.sites))
    // Applying the query to a site returns the request and that site's stored api id. Yelp has y1,
    // so the request is a lookup by apiId; google has none, so it searches by lat and long.
    val (lookup, apiId) = new ApiStoreQuery(request, conf = conf, ws = ws)("yelp")
    assertEquals(Some("y1"), apiId)
    assertTrue(lookup.url.startsWith("http://127.0.0.1:9105/api/v1/yelp?id=listings-data&apiId=y1&brand=Cafe+Uno&collectionId=coll"))
    val (search, none) = new ApiStoreQuery(request, conf = conf, ws = ws)("google")
    assertEquals(None, none)
    assertTrue(search.url.endsWith("&lat=30.2&long=-97.7"))
    // A google search without lat throws IllegalArgumentException.
    assertTrue(Try(new ApiStoreQuery(request.copy(lat = None), conf = conf, ws = ws)("google")).failed.get.isInstanceOf[IllegalArgumentException])
  }

  @Test def requestsScoresWithAndWithoutTheApiStoreId(): Unit = {
    val scores = new RunScoreProcess(conf, ws)
    // apiStoreId is put in the body only when given; with empty configuration score throws
    // IllegalStateException before any request is sent.
    assertEquals(Json.obj("collectionId" -> "c", "itemId" -> "i", "planId" -> "p", "apiStoreId" -> "a"), await(scores.score("c", "i", Some("a"), "p")).json)
    assertEquals(Json.obj("collectionId" -> "c", "itemId" -> "i", "planId" -> "p"), await(scores.score("c", "i", None, "p")).json)
    assertTrue(Try(new RunScoreProcess(Configuration.empty, ws).score("c", "i", None, "p")).failed.get.isInstanceOf[IllegalStateException])
  }
}
