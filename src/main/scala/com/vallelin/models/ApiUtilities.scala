package com.vallelin.models

import com.li.util.address_us.AddressParserUS
import com.vallelin.models.ApiUtilities._
import com.vallelin.ops.AuditOps
import com.vallelin.util.{CompareMatrix, StateData, USPSPostalAbbreviation}
import javax.inject.Inject

import play.api.{Configuration, Logger}
import play.api.libs.ws.WSClient

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Try
import scala.util.matching.Regex
import java.util.regex.Pattern

class ApiUtilities @Inject() (usParser: AddressParserUS, stateData: StateData, compareMatrix: CompareMatrix, conf: Configuration, exceptionHandler: CompareException, auditOps: AuditOps, ws: WSClient) {

  def run3rdPartyCalculations(apiStoreId: String, item: Item): Future[Item] = {
    val mapping = new MappingTask()(conf, ws, auditOps)

    mapping.getTemplate(apiStoreId).flatMap { template =>
      val templateValues = mapping.getMappedValues(item, template)
      val itemWithCompare = calculateCompareInfo(item, templateValues)
      Future.successful(calculatePinMetrics(itemWithCompare))
    }
  }

  def calculateCompareInfo(item: Item, templateValues: Map[String, String]): Item = {
    val compareValues = item.pins.map(compare(_, templateValues, item.refId))
    val pins = compareValues.map(_._1).map(_.values.toList).getOrElse(List.empty[Pin])
    val sites = pins.map(p => p.source).toSet
    val comparedScore = compareScore(pins, sites)
    val metaDataWithCompareScore = item.metaData.getOrElse(Map.empty[String, String]) ++ Map("compareScore" -> comparedScore)

    item.copy(pins = compareValues.map(_._1), compareStatus = compareValues.map(_._2), metaData = Option(metaDataWithCompareScore))
  }

  def calculatePinMetrics(item: Item): Item = {
    val long = item.loc.map(_.apply(0))
    val lat = item.loc.map(_.apply(1))
    val geocode = for {
      lat <- lat
      long <- long
    } yield (lat, long)

    item.pins.map { pins =>
      val pinsWithDistance = pins.map{ case (s, pin) =>
        geocode.map(g => Pin.calculateDistance(g, pin)).getOrElse(pin)
      }.toSeq
      calculatePinMetaData(item.copy(pins = Option(pinsWithDistance.map(p => p.source -> p).toMap)))
    } getOrElse {
      item
    }
  }

  def calculatePinMetaData(item: Item): Item = {
    Try {

      val pins = item.pins.map(_.values.toList).getOrElse(List.empty[Pin])
      val numOfSites = pins.count(p => p.source.nonEmpty)
      val placementScore = if (item.verified) {
        numOfSites + 1
      } else {
        pinPlacementScore(pins, numOfSites)
      }

      val spreadScore = pinSpreadScore(pins.filter(_.status != Pin.MISSING), numOfSites)
      val placementBucket = pinBucket(placementScore, numOfSites)
      val spreadBucket = pinSpreadBucket(spreadScore.toInt, numOfSites)
      val overall = overallPinScore(placementScore.toInt, spreadScore.toInt, numOfSites)

      val metaDataWithScores = item.metaData.getOrElse(Map.empty[String, String]) ++
          Map(
            "pinPlacementScore" -> placementScore,
            "pinSpreadScore" -> spreadScore,
            "pinPlacementBucket" -> placementBucket,
            "pinSpreadBucket" -> spreadBucket,
            "overallPinScore" -> overall)

      item.copy(metaData = Option(metaDataWithScores))
    }.get
  }

  val DIRECTIONAL = "d"

  val directionAbbrevToDirection = Map(
    "n" -> "north",
    "s" -> "south",
    "e" -> "east",
    "w" -> "west",
    "nw" -> "north west",
    "ne" -> "north east",
    "se" -> "south east",
    "sw" -> "south west")

  val directionRegexTests = directionAbbrevToDirection.map { d =>
    d._2 -> new Regex(s"""(?i)[\\s]+${d._1}\\.?+[\\s]|[\\s]${d._1}\\.?$$""")
  }

  val stateToAbbrev = Map("alabama" -> "al",
    "alaska" -> "ak",
    "arizona" -> "az",
    "arkansas" -> "ar",
    "california" -> "ca",
    "colorado" -> "co",
    "connecticut" -> "ct",
    "delaware" -> "de",
    "district of columbia" -> "dc",
    "florida" -> "fl",
    "georgia" -> "ga",
    "hawaii" -> "hi",
    "idaho" -> "id",
    "illinois" -> "il",
    "indiana" -> "in",
    "iowa" -> "ia",
    "kansas" -> "ks",
    "kentucky" -> "ky",
    "louisiana" -> "la",
    "maine" -> "me",
    "maryland" -> "md",
    "massachusetts" -> "ma",
    "michigan" -> "mi",
    "minnesota" -> "mn",
    "mississippi" -> "ms",
    "missouri" -> "mo",
    "montana" -> "mt",
    "nebraska" -> "ne",
    "nevada" -> "nv",
    "new hampshire" -> "nh",
    "new jersey" -> "nj",
    "new mexico" -> "nm",
    "new york" -> "ny",
    "north carolina" -> "nc",
    "north dakota" -> "nd",
    "ohio" -> "oh",
    "oklahoma" -> "ok",
    "oregon" -> "or",
    "pennsylvania" -> "pa",
    "rhode island" -> "ri",
    "south carolina" -> "sc",
    "south dakota" -> "sd",
    "tennessee" -> "tn",
    "texas" -> "tx",
    "utah" -> "ut",
    "vermont" -> "vt",
    "virginia" -> "va",
    "washington" -> "wa",
    "west virginia" -> "wv",
    "wisconsin" -> "wi",
    "wyoming" -> "wy",
    "alberta" -> "ab",
    "british columbia" -> "bc",
    "colombie-britannique" -> "bc",
    "manitoba" -> "mb",
    "ontario" -> "on",
    "saskatchewan" -> "sk",
    "new brunswick" -> "nb",
    "nouveau-brunswick" -> "nb",
    "prince edward island" -> "pe",
    "île-du-prince-édouard" -> "pe",
    "newfoundland and labrador" -> "nl",
    "terre-neuve-et-labrador" -> "nl",
    "northwest territories" -> "nt",
    "territoires du nord-ouest" -> "nt",
    "yukon" -> "yt",
    "nova scotia" -> "ns",
    "nouvelle-écosse" -> "ns",
    "nunavut" -> "nu",
    "québec" -> "qc"
  )

  val cityAbbrev = Map(
    "st" -> "saint",
    "fort" -> "ft",
    "mountain" -> "mnt",
    "mount" -> "mt"
  )

  val cityRegexTests = cityAbbrev.map { d =>
    d._2 -> new Regex(s"""(?i)${d._1}\\.?+[\\s]|[\\s]${d._1}\\.?$$""")
  }

  def compare(pins: Map[String, Pin], template: Map[String, String], collectionId: String): (Map[String, Pin], Seq[CompareStatus]) = {
    val mapOfPins = pins.map { case (k, v) =>

      val pin = v.responseCode match {
        case 200 if v.name.trim.isEmpty => v.copy(status = Pin.MISSING)
        case 204 => v.copy(status = Pin.MISSING)
        case 400 => v.copy(status = Pin.MISSING)
        case 404 => v.copy(status = Pin.MISSING)
        case 510 => v.copy(status = Pin.MISSING)
        case _ =>
          val excludeList: Array[String] = template(ApiUtilities.EXCLUDE_LIST).split(",")
          val compareList: Map[String, String] = template.filterNot(kv => excludeList.contains(kv._1))

          val newPin: Pin = doDiff(compareList, v, collectionId)
            .map(diffs => v.copy(differences = diffs))
            .getOrElse(v.copy(status = Pin.MATCH))

          val pinWithCategories = testCategories(
            newPin,
            compareList.getOrElse(s"${v.source}${ApiUtilities.CATEGORIES}", v.categories.prettyCategories.mkString(",")),
            v.categories.prettyCategories)

          val pinWithHours = testHours(pinWithCategories, compareList.getOrElse(ApiUtilities.HOURS, pinWithCategories.hours))

          val status = if (pinWithHours.differences.nonEmpty) Pin.DIFFER else Pin.MATCH

          pinWithHours.copy(status = status)
      }

      (k, pin)
    }

    val compareStats = mapOfPins.map { case (k, v) => CompareStatus(k, v.status) }
    (mapOfPins, compareStats.toSeq)
  }

  def testCategories(pin: Pin, value: String, sourceCategories: List[String]): Pin = {
    if (value.isEmpty || sourceCategories.isEmpty) pin
    else {
      val categories = value.split(",").foldLeft(List.empty[String])( (current, pos) => {
        if (pos.isEmpty) {
          current
        } else {
          pos.trim +: current
        }
      })
      val missing = categories.diff(sourceCategories)
      val extra = sourceCategories.diff(categories)
      Logger.debug(s" ${pin.source} comparing: ${categories.mkString(",")} -> ${sourceCategories.mkString(",")}")
      if ((missing ++ extra).isEmpty) {
        pin
      } else {
        val differences = Map("missing" -> missing.mkString(","), "extra" -> extra.mkString(",")).filter { case (k, v) => v.nonEmpty }
        pin.copy(
          differences = ApiUtilities.CATEGORIES.toLowerCase +: pin.differences,
          categories = pin.categories.copy(differences = Option(differences)))
      }
    }
  }

  def testHours(pin: Pin, value: String): Pin = {
    def alignHours(hours: String): Map[Int, String] = {
      StandardHourParser
          .parseHours(hours)
          .groupBy(_.day.value)
          .map { case (k, days) =>
        (k, days.map(d => d.toString(HourFormat.AM_PM)).mkString(","))
      }
    }

    if (value.isEmpty || pin.hours.isEmpty) {
      pin
    } else if (!StandardHourParser.validate(value) || !StandardHourParser.validate(pin.hours)) {
      pin.copy(stats = pin.stats - "hoursDifference")
    } else {
      val ours = alignHours(value)
      val theirs = alignHours(pin.hours)

      val ourKeys = ours.keySet
      val theirKeys = theirs.keySet

      val missingDays = (ourKeys.diff(theirKeys)) ++ (theirKeys.diff(ourKeys))
      val differences = ourKeys.intersect(theirKeys).foldLeft(Seq.empty[Int])( (arr, i) => {
        if (ours(i).equalsIgnoreCase(theirs(i))) {
          arr
        } else {
          i +: arr
        }
      }) ++ missingDays

      val sorted = differences.sortWith(_ < _)
      if (sorted.nonEmpty) {
        pin.copy(
          differences = ApiUtilities.HOURS +: pin.differences,
          stats = pin.stats + ("hoursDifference" -> sorted.mkString(",")))
      } else {
        pin.copy(stats = pin.stats - "hoursDifference")
      }
    }
  }

  def compareScore(pins: Seq[Pin], sites: Set[String]): Int = compareMatrix.calculateCompareScore(pins, sites)

  def getPostal(postal: String): Int = {
    if (postal.matches("\\d?\\d?\\d?\\d?\\d")) {
      Try(postal.toInt).getOrElse(0)
    } else if (postal.matches("\\d?\\d?\\d?\\d?\\d-\\d?\\d?\\d?\\d")) {
      Try(postal.split("-").head.toInt).getOrElse(0)
    } else if (postal.matches("[a-zA-Z]\\d[a-zA-Z] \\d[a-zA-Z]\\d")) {
      // Canadian postal codes have no numeric value
      0
    } else {
      0
    }
  }

  def handleAbbreviations(value: String, abbrevType: String): String = {
    val regexTests = abbrevType match {
      case DIRECTIONAL => directionRegexTests
      case ApiUtilities.POSTAL => USPSPostalAbbreviation.regexTests
      case ApiUtilities.CITY => cityRegexTests
    }

    var str = value
    regexTests.foreach { case (key, regex) =>
      str = str.replaceAll(regex.toString(), s" $key ")
    }
    str
  }

  //pins closer than the configured radius (default 50) score a point
  def pinPlacementScore(pins: Seq[Pin], sites: Int): Double = {
    val radius = conf.getDouble("pin.radius").getOrElse(50d)
    pins.count(p => p.distance < radius).toDouble
  }

  //pins inside the radius minus pins outside it
  def pinSpreadScore(pins: Seq[Pin], sites: Int): Double = {
    val radius = conf.getDouble("pin.radius").getOrElse(50d)
    val in = pins.count(p => p.distance < radius)
    val out = pins.count(p => p.distance > radius)
    (in - out).toDouble
  }

  //combined placement and spread as a percentage of (2 * pin count + 1), never below 0
  def overallPinScore(pinPlacementScore: Int, pinSpreadScore: Int, totalPinCount: Int) = {
    val m = math.ceil((pinPlacementScore.toDouble + pinSpreadScore.toDouble) / (totalPinCount.toDouble * 2.0 + 1.0) * 100).toInt
    if (m < 0) {
      0
    } else {
      m
    }
  }

  def pinBucket(score: Double, sites: Int): String = {
    if (score == -100) "unknown"
    else {
      val pinScore = if (0 == sites) 1.0 else score / (sites * 1.0)
      pinScore match {
        case x if x > 1.0 => CONFIRMED
        case x if x > 0.6 && x <= 1 => GOOD
        case x if x > 0.4 && x <= 0.6 => FAIR
        case x if x <= 0.4 => POOR
      }
    }
  }

  def pinSpreadBucket(score: Int, sites: Int): String = {
    if (sites > 2) {
      score match {
        case -100 => "unknown"
        case x if x > 2 => TIGHT
        case x if (0 to 2).contains(x) => MEDIUM
        case x if x < 0 => DISPERSED
      }
    } else {
      score match {
        case -100 => "unknown"
        case x if x == sites => TIGHT
        case x if x == (sites - 1) => MEDIUM
        case _ => DISPERSED
      }
    }
  }

  private def doDiff(map: Map[String, String], pin: Pin, collectionId: String): Option[Seq[String]] = {
    // A US ZIP code starts with a digit, a Canadian postal code with a letter.
    val isUsa = map.getOrElse(ApiUtilities.POSTAL, pin.postal).trim.headOption.forall(_.isDigit)
    val street = testMatch(pin.source, ApiUtilities.STREET, map.getOrElse(ApiUtilities.STREET, pin.street), pin.street, isUsa, map, pin, collectionId)
    val state = testMatch(pin.source, ApiUtilities.STATE, map.getOrElse(ApiUtilities.STATE, pin.state), pin.state, isUsa, map, pin, collectionId)
    val postal = testMatch(pin.source, ApiUtilities.POSTAL, map.getOrElse(ApiUtilities.POSTAL, pin.postal), pin.postal, isUsa, map, pin, collectionId)
    val mainPhone = testMatch(pin.source, ApiUtilities.PHONE, map.getOrElse(ApiUtilities.PHONE, pin.phone), pin.phone, isUsa, map, pin, collectionId)
    val website = testMatch(pin.source, ApiUtilities.WEBSITE, map.getOrElse(ApiUtilities.WEBSITE, pin.website), pin.website, isUsa, map, pin, collectionId)
    val name = testMatch(pin.source, ApiUtilities.LOCATION_NAME, map.getOrElse(ApiUtilities.LOCATION_NAME, pin.name), pin.name, isUsa, map, pin, collectionId)
    val city = testMatch(pin.source, ApiUtilities.CITY, map.getOrElse(ApiUtilities.CITY, pin.city), pin.city, isUsa, map, pin, collectionId)

    Some(Seq(street, state, postal, mainPhone, name, website, city)
        .filter(v => v.isDefined)
        .map(v => v.get))
  }

  private def handleUrl(url: String): String = {
    val newUrl = url.replace("http://", "").replace("https://", "").replace("www.", "")
    val queryStringIndex = newUrl.lastIndexOf("?")
    val strippedUrl = queryStringIndex match {
      case -1 => newUrl
      case _ => newUrl.substring(0, queryStringIndex)
    }
    strippedUrl.replaceAll("/$", "")
  }

  // returns the field name when the normalized values differ and no exception applies
  private def testMatch(
      source: String,
      field: String,
      originalValue: String,
      sourceValue: String,
      isUSA: Boolean,
      map: Map[String, String],
      pin: Pin,
      collectionId: String): Option[String] = {
    val value = Option(originalValue).getOrElse("")
    val (originalVal, sourceVal): (String, String) =
      if (field == ApiUtilities.POSTAL && value.length >= 5 && sourceValue.length >= 5) {
        if (isUSA) {
          (value.substring(0, 5), sourceValue.substring(0, 5))
        } else {
          // no spaces in postal codes for non-usa
          (value.replaceAll("[\\s]", ""), sourceValue.replaceAll("[\\s]", ""))
        }
      } else if (field == ApiUtilities.PHONE) {
        val dataVal = value.replaceAll("[\\s()-.]", "")
        val sourceVal = sourceValue.replaceAll("[\\s()-.]", "")

        if (dataVal.length > 9 && sourceVal.length > 9 ) {
          (dataVal.substring(dataVal.length - 10, dataVal.length), sourceVal.substring(sourceVal.length - 10, sourceVal.length))
        } else {
          (dataVal, sourceVal)
        }
      } else if (field == ApiUtilities.STREET) {

        val s = usParser.parseAddressLine(sourceValue)
        val src = s"""${s.primaryNumber.getOrElse("")} ${s.preDirection.getOrElse("")} ${s.name.getOrElse("")} ${s.suffix.getOrElse("")} ${s.postDirection.getOrElse("")}""".
            replaceAll("\\s+", " ").
            replaceAll("^\\s+", "").
            replaceAll("\\s+$", "").
            replace("-", " ")
        val t = usParser.parseAddressLine(value)

        val tgt = s"""${t.primaryNumber.getOrElse("")} ${t.preDirection.getOrElse("")} ${t.name.getOrElse("")} ${t.suffix.getOrElse("")} ${t.postDirection.getOrElse("")}""".
            replaceAll("\\s+", " ").
            replaceAll("^\\s+", "").
            replaceAll("\\s+$", "").
            replace("-", " ")

        (src, tgt)
      } else if (field == ApiUtilities.CITY) {
        val p = map.getOrElse("postal", "")
        val v = stateData.getVerifiedCityName(handleAbbreviations(value, "city"), getPostal(p));
        val s = stateData.getVerifiedCityName(handleAbbreviations(sourceValue, "city"), getPostal(p));

        (v, s)
      } else if (field == ApiUtilities.STATE) {
        (stateToAbbrev.getOrElse(value.trim.toLowerCase, value.trim.toLowerCase), stateToAbbrev.getOrElse(sourceValue.trim.toLowerCase, sourceValue.trim.toLowerCase))
      } else if (field == ApiUtilities.WEBSITE) {
        if (value.isEmpty) {
          (sourceValue, sourceValue)
        } else if (sourceValue.isEmpty) {
          (value, value)
        } else {
          (handleUrl(value), handleUrl(sourceValue))
        }
      } else {
        (value, sourceValue)
      }
    Logger.debug(s" ${pin.source} comparing: $originalVal -> $sourceVal")
    val p = Pattern.compile(originalVal, Pattern.LITERAL)
    val matches = p.matcher(sourceVal).matches()
    if (matches) {
      None
    } else if (exceptionHandler.evaluate(collectionId, field, originalValue, sourceValue)) {
      None
    } else {
      Some(field)
    }
  }
}

object ApiUtilities {
  val DISPERSED = "scattered"
  val TIGHT = "close"
  val MEDIUM = "ok"
  val POOR = "poor"
  val GOOD = "good"
  val FAIR = "fair"
  val CONFIRMED = "confirmed"
  val BRAND = "brand"
  val CITY = "city"
  val STREET = "street"
  val POSTAL = "postal"
  val PHONE = "phone"
  val STATE = "state"
  val COUNTRY = "country"
  val LAT = "lat"
  val LONG = "long"
  val CATEGORIES = "Categories"
  val HOURS = "hours"
  val PRETTY_CATEGORIES = "prettyCategories"
  val SITES = "sites"
  val WEBSITE = "website"
  val SEARCH_PHONE = "searchPhone"
  val EXCLUDE_LIST = "excludeList"
  val MATCH_RADIUS = "matchRadius"
  val GOOGLE_MY_BUSINESS_ID = "accountId"
  val LOCATION_NAME = "locationName"
}
