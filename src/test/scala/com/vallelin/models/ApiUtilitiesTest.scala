/*
 * Runs run3rdPartyCalculations on an item with pins from three sources against a compare template
 * made through MappingTask. It checks each pin's status, differences and distance, the per-source
 * compare statuses, and the scores written to metaData. It then loads a compare exclusion for the
 * item's refId and runs again. Last, it checks that a Canadian postal code compares equal with or
 * without its space.
 */
package com.vallelin.models

import com.li.util.address_us.{ AddressParserUS, AddressVerifierUS }
import com.typesafe.config.ConfigFactory
import com.vallelin.Fixtures._
import com.vallelin.ops.AuditManager
import com.vallelin.util.{ CompareMatrix, StateData }
import org.junit.Assert._
import org.junit.Test
import reactivemongo.bson.BSONObjectID

import scala.collection.immutable.ListMap

class ApiUtilitiesTest {
  private val config = ConfigFactory.load()
  private lazy val exceptions = new MongoCompareExceptionDao(db)
  private lazy val utilities = new ApiUtilities(AddressParserUS(config), new StateData(config, AddressVerifierUS()(config)),
    new CompareMatrix, conf, exceptions, new AuditManager(ws, conf), ws)

  /**
   * The template maps item fields and the loc coordinates onto the compared names, lists the
   * sources in sites, and excludeList names the keys that are not compared.
   */
  private val template = ListMap("street" -> "${fields.street}", "city" -> "${fields.city}", "state" -> "${fields.state}",
    "postal" -> "${fields.postal}", "phone" -> "${fields.phone}", "website" -> "${fields.website}", "locationName" -> "${fields.name}",
    "lat" -> "${loc.latitude}", "long" -> "${loc.longitude}", "sites" -> "google,yelp,bing", "excludeList" -> "lat,long,sites,excludeList")

  /**
   * A def, so each use builds a fresh item with new ids.
   */
  private def item = Item(Some(BSONObjectID.generate.stringify), BSONObjectID.generate.stringify,
    Map("street" -> "100 Main Street", "city" -> "Austin", "state" -> "Texas", "postal" -> "78701-1234", "phone" -> "(512) 555-0100",
      "website" -> "http://www.cafe.com/?x=1", "name" -> "Cafe Uno"),
    loc = Some(Seq(-97.74, 30.27)),
    pins = Some(Map(
      "google" -> Pin(Some(30.27), Some(-97.74), "100 Main St", "Austin", "TX", "78701", "+1 512-555-0100", "Cafe Uno", "google",
        responseCode = 200, website = "cafe.com"),
      "yelp" -> Pin(Some(30.37), Some(-97.74), "102 Main St", "Austin", "TX", "78701", "512-555-9999", "Cafe Uno", "yelp",
        responseCode = 200, website = "cafe.com"),
      "bing" -> Pin(source = "bing", responseCode = 404))))

  @Test def comparesPinsWithTheItemAndScoresThem(): Unit = {
    val templateId = await(new MappingTask()(conf, ws, new AuditManager(ws, conf)).createTemplate("compare", template))
    val result = await(utilities.run3rdPartyCalculations(templateId, item))
    val pins = result.pins.get
    // Although google's street, phone, postal and website are written differently from the item's,
    // it reports no differences, so these are normalised before comparing.
    assertEquals((Pin.MATCH, Seq()), (pins("google").status, pins("google").differences))
    assertEquals((Pin.DIFFER, Set("street", "phone")), (pins("yelp").status, pins("yelp").differences.toSet))
    assertEquals(Pin.MISSING, pins("bing").status)
    assertEquals(Set(CompareStatus("google", "match"), CompareStatus("yelp", "differ"), CompareStatus("bing", "missing")), result.compareStatus.get.toSet)
    assertEquals(0.0, pins("google").distance, 0.5)
    // 0.1 degree of latitude is about 11119 m.
    assertEquals(11119.0, pins("yelp").distance, 1.0)
    val meta = result.metaData.get
    // google 12/12, yelp 10/12 (two differences), bing missing 6/12: the mean, as a percentage
    assertEquals(77, meta("compareScore"))
    assertEquals((2.0, 0.0, "good", "ok", 29), (meta("pinPlacementScore"), meta("pinSpreadScore"), meta("pinPlacementBucket"),
      meta("pinSpreadBucket"), meta("overallPinScore")))

    // an exclusion for the collection removes that difference
    val excluded = item
    // The exclusion is stored under the item's refId and lets "102 Main St" stand for "100 Main
    // Street" in the street field, so only the phone difference is left.
    exceptions.load(CompareEvaluation(None, excluded.refId, Seq(CompareExclude("street", Map("100 Main Street" -> Seq("102 Main St"))))))
    assertEquals(Seq("phone"), await(utilities.run3rdPartyCalculations(templateId, excluded)).pins.get("yelp").differences)

    // a Canadian postal code matches with or without its space
    val canadian = item.copy(fields = item.fields + ("postal" -> "K1A 0B1"), pins = Some(Map("google" -> item.pins.get("google").copy(postal = "K1A0B1"))))
    // The item's postal code has a space and the pin's has none, yet no difference is reported.
    assertEquals(Seq(), await(utilities.run3rdPartyCalculations(templateId, canadian)).pins.get("google").differences)
  }
}
