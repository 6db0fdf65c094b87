/*
 * Builds formatted US address lines and checks address parts against postal reference records.
 * buildValidCityStateResult and buildValidPostalResult compare a parsed Address with a list of Zip
 * records. For each part they pack a validity flag and the distinct candidate values into a
 * ZipResponse. getFirstLines, getSecondLines and getCityStatePostal then keep the address's own
 * value for each valid part and use the candidates for the others, with every string passing
 * through capitalize. Construction reads two classpath resources: a state abbreviation list and a
 * CSV of city names per postal code, which the two city-name verification methods use.
 */
package com.li.util.address_us

import akka.event.slf4j.SLF4JLogging
import com.bizo.mighty.csv.{CSVReader, CSVReaderSettings}
import com.typesafe.config.Config
import reactivemongo.api.MongoConnection

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * AddressVerifierUS
 * Validates and builds a complete address
 */
case class AddressVerifierUS(potentialConnection: Option[MongoConnection] = None)(implicit val conf: Config) extends SLF4JLogging {

  implicit val context = scala.concurrent.ExecutionContext.Implicits.global

  /**
   * Each of these settings falls back to a default when its key is absent, so construction does
   * not fail on them.
   */
  private val filename = Try(conf.getString("addressUS.premiumZips")).getOrElse("unknown file")
  private val nodes = Try(conf.getStringList("mongo.nodes")).getOrElse(List[String]("127.0.0.1").asJava).asScala.toList
  private val dbName = Try(conf.getString("mongo.addressDb")).getOrElse("addresses_us_test")

  // Parser for addresses
  private val parser = AddressParserUS(conf)
  private val util = AddressUtil

  /**
   * Ordinal letter endings: a word such as "2nd", whose letters after the leading digits match one
   * of these, keeps its lower-case letters in capitalize.
   */
  private val capWordEndings = List("ST", "ND", "RD", "TH")

  private lazy val reverseDirections: Map[String, String] = Map(
    "N" -> "North", "S" -> "South", "E" -> "East", "W" -> "West",
    "NE" -> "Northeast", "NW" -> "Northwest", "SE" -> "Southeast", "SW" -> "Southwest"
  )

  private lazy val stateAbbreviations = { val source = scala.io.Source.fromInputStream(
    getClass.getResourceAsStream(conf.getString("addressUS.stateAbbreviations")))
    try source.mkString finally source.close() }
    .split("\n")
    .map(line => line.split(","))
    .collect { case Array(k, v) => (k, v) }
    .toMap

  /**
   * Lower-cased direction keys (n, s, ne, ...) that capitalize matches case-insensitively so it
   * can write them in upper case.
   */
  private val reverseDirectionKeysLower = reverseDirections.keys.map(key => key.toLowerCase).toList
  private val stateAbbreviationValues = stateAbbreviations.values.toList

  /**
   * Returns the candidate first lines and a flag for a narrow suggestion. Optional parts go
   * through convert, so each carries one trailing space or is empty. The primary number has no
   * trailing space; primaryNumberAddition supplies the separator, a single space when there is no
   * addition.
   */
  private def getFirstLines(address: Address, zip: ZipResponse): (List[String], Boolean) = {
    val primaryNumber: String = address.street.primaryNumber.getOrElse("")
    val preDirection: String = convert(address.street.preDirection)
    val name: String = convert(address.street.name)
    val postDirection: String = convert(address.street.postDirection)
    val suffix: String = convert(address.street.suffix)
    val primaryNumberAddition: String = address.street.numberAddition match {
      case Some(letter) => letter + " "
      case None => " "
    }

    // Each part is the given value when valid, otherwise the candidates from the zip data and their count
    val (nums, numsSize) = zip.streetNumberIsValid._1 match {
      case true => (List(primaryNumber), 0)
      case false => (zip.streetNumberIsValid._2.map(_ + " "), zip.streetNumberIsValid._2.size)
    }
    val (pres, presSize) = zip.preDirectionIsValid._1 match {
      case true => (List(preDirection), 0)
      case false => (zip.preDirectionIsValid._2.map(_ + " "), zip.preDirectionIsValid._2.size)
    }
    val (nams, namsSize) = zip.streetNameIsValid._1 match {
      case true => (List(name), 0)
      case false => (zip.streetNameIsValid._2.map(_ + " "), zip.streetNameIsValid._2.size)
    }
    val (sufs, sufsSize) = zip.suffixIsValid._1 match {
      case true => (List(suffix), 0)
      case false => (zip.suffixIsValid._2.map(_ + " "), zip.suffixIsValid._2.size)
    }
    val (poss, possSize) = zip.postDirectionIsValid._1 match {
      case true => (List(postDirection), 0)
      case false => (zip.postDirectionIsValid._2.map(_ + " "), zip.postDirectionIsValid._2.size)
    }

    // True only when number and name are valid and pre-direction, post-direction and suffix each
    // have at most one candidate.
    val hasSingleAlternate = presSize < 2 && possSize < 2 && sufsSize < 2 && numsSize == 0 && namsSize == 0

    // When all five parts are valid, one line is built from the input. For example, "123" + " " +
    // "N " + "Main " + "St " capitalized as a street gives "123 N Main St", because splitting
    // drops the trailing empty word.
    val lines = if (zip.streetNumberIsValid._1 &&
      zip.preDirectionIsValid._1 &&
      zip.streetNameIsValid._1 &&
      zip.suffixIsValid._1 &&
      zip.postDirectionIsValid._1) {
      List(capitalize(s"$primaryNumber$primaryNumberAddition$preDirection$name$suffix$postDirection", true))
    }
    else {
      // Cartesian product of all part lists, where each number is tried both bare and with the
      // number addition, e.g. "123 " and "123A ". With no addition the two forms differ only in
      // spacing, and the whitespace collapse plus distinct reduce them to one line.
      nums.flatMap(number => {
        Set(s"$number ", s"$number$primaryNumberAddition").flatMap(num => {
          pres.flatMap(pre => {
            nams.flatMap(nam => {
              sufs.flatMap(suf => {
                poss.map(pos => {
                  // Trailing whitespace is removed and inner runs collapse to one space, so
                  // candidates that already end in a space join cleanly.
                  capitalize(s"$num$pre$nam$suf$pos".replaceAll("\\s+$", "").replaceAll("\\s+", " "), true)
                })
              })
            })
          })
        })
      }).distinct
    }
    (lines, hasSingleAlternate)
  }

  /**
   * Returns candidate unit lines plus the input designator and value with one trailing whitespace
   * character removed, so "Apt " + "5 " gives "Apt 5". When both parts are valid, the second
   * element is "" instead.
   */
  private def getSecondLines(address: Address, zip: ZipResponse): (List[String], String) = {
    val secondaryDesignator: String = convert(address.street.secondaryDesignator)
    val secondaryValue: String = convert(address.street.secondaryValue)
    val pmb: String = convert(address.street.pmb)
    // Only this branch appends the pmb; the candidate branch builds lines from designator and
    // value alone.
    if (zip.secondaryDesignatorIsValid._1 && zip.secondaryValueIsValid._1) {
      (List(capitalize(s"$secondaryDesignator$secondaryValue$pmb")), "")
    }
    else {
      val dess = zip.secondaryDesignatorIsValid._1 match {
        case true => List(secondaryDesignator)
        case false => zip.secondaryDesignatorIsValid._2.map(_ + " ")
      }

      val secs = {
        zip.secondaryValueIsValid._1 match {
          case true => List(secondaryValue)
          case false =>
            // Numeric candidates are normalized through toInt, so "007" becomes "7 ". An empty
            // candidate stays empty, and a non-numeric one is replaced by the input's own value,
            // which already ends in a space from convert.
            zip.secondaryValueIsValid._2.map(possibleSecondaryValue => try {
              if (possibleSecondaryValue.isEmpty) "" else possibleSecondaryValue.toInt.toString + " "
            } catch {
              case e: NumberFormatException => secondaryValue + " "
            })
        }
      }.distinct
      // Each line is trimmed at both ends, but inner spaces are not collapsed; the results are
      // deduplicated and sorted alphabetically.
      val lines = dess.flatMap(des => {
        secs.map(sec => {
          capitalize(s"$des$sec".replaceAll("\\s+$", "").replaceAll("^\\s+", ""))
        })
      })
      (lines.distinct.sorted, s"$secondaryDesignator$secondaryValue".replaceAll("\\s$", ""))
    }
  }

  /**
   * Returns a map with keys "cities", "states" and "postals", each holding either the one input
   * value or the lookup candidates. Only city names are capitalized; candidate states and postal
   * codes come back as stored.
   */
  private def getCityStatePostal(address: Address, zip: ZipResponse): Map[String, List[String]] = {
    val city: String = address.city.getOrElse("")
    val state: String = address.stateAbbreviation.getOrElse("")
    // With a plus-4 code, the padded postal "12345 " becomes "12345-" and then "12345-6789";
    // without one, the padding space is removed.
    val postal: String = address.plus4Code match {
      case Some(plus4) => convert(address.postal).replace(" ", "-") + plus4
      case None => convert(address.postal).replace(" ", "")
    }
    if (zip.cityIsValid._1 && zip.stateIsValid._1 && zip.zipIsValid._1) {
      Map("cities" -> List(capitalize(city)), "states" -> List(state), "postals" -> List(postal))
    } else {
      val cities = zip.cityIsValid._1 match {
        case true => List(capitalize(city))
        case false => zip.cityIsValid._2.map(value => capitalize(value))
      }
      val states = zip.stateIsValid._1 match {
        case true => List(state)
        case false => zip.stateIsValid._2
      }
      val postals = zip.zipIsValid._1 match {
        case true => List(postal)
        case false => zip.zipIsValid._2
      }
      Map("cities" -> cities, "states" -> states, "postals" -> postals)
    }
  }

  /**
   * Removes periods, commas and hyphens from the raw name and trims it, then checks its
   * fuzzy-match key against all default and acceptable keys for the code. On a match it returns
   * the capitalized first value of the D map, or the cleaned input if the code has no D entry.
   * Otherwise, or for an unknown code, it returns the capitalized cleaned input.
   */
  def getVerifiedCityName(cityRaw: String, postal: Int): String = {
    val city = cityRaw.replace(".", "").replace(",", "").replace("-", "").trim
    validCityNamesByPostalCode.get(postal) match {
      // The bound name shadows the Int parameter: here postal is the per-code map of "D" and "A"
      // names.
      case Some(postal) =>
        // Union of the phonetic keys of both the default and the acceptable maps.
        val cityValues: Set[String] = postal.values.foldLeft(Set.empty[String])((a, b) => (b.keys ++ a).toSet[String])
        if (cityValues.contains(util.getFuzzyMatch(city))) {
          parser.capitalize(postal.getOrElse("D", Map.empty[String, String]).values.headOption.getOrElse(city))
        }
        else {
          parser.capitalize(city)
        }
      case _ => parser.capitalize(city)
    }
  }

  /**
   * Same cleaning and lookup as getVerifiedCityName, but it also returns the acceptable name whose
   * phonetic key equals the input's. That second value is None when the input matched only a
   * default name or matched nothing.
   */
  def getVerifiedAndAlternateCityName(cityRaw: String, postal: Int): (String, Option[String]) = {
    val city = cityRaw.replace(".", "").replace(",", "").replace("-", "").trim
    val fuzzyCity = util.getFuzzyMatch(city)

    validCityNamesByPostalCode.get(postal) match {
      case Some(postal) =>
        val cityValues: Set[String] = postal.values.foldLeft(Set.empty[String])((a, b) => (b.keys ++ a).toSet[String])

        if (cityValues.contains(fuzzyCity)) {
          val verifiedCityName: String = parser.capitalize(postal.getOrElse("D", Map.empty[String, String]).values.headOption.getOrElse(city))
          val alternateCityName: Option[String] = postal.getOrElse("A", Map.empty[String, String]).get(fuzzyCity).map(cityName => parser.capitalize(cityName))
          (verifiedCityName, alternateCityName)
        }
        else {
          (parser.capitalize(city), None)
        }
      case _ => (parser.capitalize(city), None)
    }
  }

  // Data fields used per row: 0: country; 1: postal code; 3: city; 5: city type (D = default; A = acceptable)

  /**
   * Default ("D") and acceptable ("A") city names per postal code, each keyed by the phonetic city name
   */
  private val validCityNamesByPostalCode: Map[Int, Map[String, Map[String, String]]] = {
    // Built eagerly during construction and reads util. It must stay below that field's
    // declaration, since above it the field would still be null while the instance is being built.
    val acceptableCityTypes = List("A", "D")
    val location = Try(conf.getString("addressUS.stateData")).getOrElse("state_data.csv")
    // The fold reads every row, and finally closes the reader even if a row throws.
    val rows = CSVReader(getClass.getResourceAsStream(location))(CSVReaderSettings.Standard)
    try rows.foldLeft(Map.empty[Int, Map[String, Map[String, String]]])((newValues: Map[Int, Map[String, Map[String, String]]], row: Array[String]) => {
      if ("USA" == row(0)) { // Country
        val cityType = row(5)
        if (acceptableCityTypes.contains(cityType)) {
          // Only USA rows with city type A or D reach here, and a non-numeric postal field throws
          // and aborts construction. Names are upper-cased and keyed by their fuzzy match, so a
          // later row with the same key, code and type replaces the earlier name.
          val postal = row(1).toInt
          val cityName = row(3).toUpperCase
          val phoneticCityName = util.getFuzzyMatch(cityName)
          val existingValues: Map[String, Map[String, String]] = newValues.getOrElse(postal, Map.empty[String, Map[String, String]])
          val defaultCityNames: Map[String, String] = existingValues.getOrElse("D", Map.empty[String, String])
          val alternateCityNames: Map[String, String] = existingValues.getOrElse("A", Map.empty[String, String])
          val newValue: Map[String, Map[String, String]] = cityType match {
            case "D" => existingValues ++ Map("D" -> (defaultCityNames ++ Map(phoneticCityName -> cityName)))
            case _ => existingValues ++ Map("A" -> (alternateCityNames ++ Map(phoneticCityName -> cityName)))
          }
          newValues ++ Map(postal -> newValue)
        }
        else
          newValues
      }
      else
        newValues
    }) finally rows.close()
  }

  /**
   * Overload for non-street text such as cities and unit lines, where state abbreviations are also
   * upper-cased.
   */
  final private[util] def capitalize(value: String): String = capitalize(value, false)

  /**
   * Lower-cases the whole value, splits it on single spaces and rewrites each word with checkWord.
   * It then upper-cases the first letter after each hyphen, so "smith-jones" becomes
   * "Smith-Jones".
   */
  final private[util] def capitalize(value: String, isStreet: Boolean): String = {

    def checkWord(word: String): String = {
      val letters = word.replaceAll("^\\d+", "").toUpperCase
      word match {
        case us if us == "us" => "US"
        // The rules are tried in order. A word starting with a digit is upper-cased ("12b" becomes
        // "12B") unless its letters form an ordinal ending, in which case "2nd" falls through and
        // stays "2nd".
        case num if "^(\\d)".r.findAllIn(num).toList.nonEmpty && !capWordEndings.contains(letters) => word.toUpperCase
        case direction if reverseDirectionKeysLower.contains(direction.toLowerCase) => word.toUpperCase
        // This rule is skipped for street lines, so a street word equal to a state abbreviation is
        // only title-cased.
        case state if !isStreet && stateAbbreviationValues.contains(state.toUpperCase) => word.toUpperCase
        // Name prefixes keep an inner capital: "mcdonald" gives "McDonald", "macarthur" gives
        // "MacArthur" and "o'neil" gives "O'Neil". The length checks leave the bare prefixes to
        // the default rule.
        case mc if mc.startsWith("mc") && mc.length > 2 => s"Mc${mc.replace("mc", "").capitalize}"
        case mac if mac.startsWith("mac") && mac.length > 3 => s"Mac${mac.replace("mac", "").capitalize}"
        case o if o.startsWith("o'") && o.length > 3 => s"O'${o.replace("o'", "").capitalize}"
        case _ => word.capitalize
      }
    }

    val spaceWord = value.toLowerCase.split(" ").map(word => checkWord(word)).mkString(" ")
    spaceWord.split("-").map(_.capitalize).mkString("-")
  }

  /**
   * A present part gets one appended space so parts concatenate directly; an absent part becomes
   * "" and drops out of the joined line.
   */
  private def convert(value: Option[String]): String = value match {
    case Some(v) => v + " "
    case None => ""
  }

  /**
   * State and street number are marked valid with no candidates. Each candidate list holds the
   * distinct values of that field across the zips. A flag is true when any zip's field equals the
   * upper-cased input, with a missing input part compared as "".
   */
  private def buildValidCityStateResult(zips: List[Zip], address: Address): ZipResponse = {
    val stateIsValid = true
    val streetNumberIsValid = true
    val cityNames = zips.map(_.cityName).distinct
    val streetNames = zips.map(_.streetName).distinct
    val suffixes = zips.map(_.suffix).distinct
    val preDirections = zips.map(_.preDirect).distinct
    val postDirections = zips.map(_.postDirect).distinct
    val secondaryDesignators = zips.map(_.addressSecAbbr).distinct
    // Leading zeros are stripped while at least one character is kept, so "0007" becomes "7" and
    // "000" becomes "0". A bound that still fails toInt is kept as text.
    val secondaryValues = zips.flatMap(z => {
      val lowNum = try {
        Right(z.addressSecLowNum.replaceAll("^0+(.+)", "$1").toInt)
      } catch {
        case nfe: java.lang.NumberFormatException => Left(z.addressSecLowNum.replaceAll("^0+(.+)", "$1"))
      }
      val highNum = try {
        Right(z.addressSecHighNum.replaceAll("^0+(.+)", "$1").toInt)
      } catch {
        case nfe: java.lang.NumberFormatException => Left(z.addressSecHighNum.replaceAll("^0+(.+)", "$1"))
      }

      // Two numeric bounds expand to the full range, filtered by the odd/even flag: 1 to 9 with
      // "O" gives 1, 3, 5, 7, 9, and a low bound above the high one yields nothing. Text or mixed
      // bounds add only the two bounds. The final sort is by string, so "10" comes before "9".
      val oddEven = z.addressSecOddEven
      ((lowNum, highNum, oddEven.toUpperCase) match {
        case (Right(l), Right(h), "O") => (l to h).filter(x => x % 2 == 1).map(_.toString)
        case (Right(l), Right(h), "E") => (l to h).filter(x => x % 2 == 0).map(_.toString)
        case (Right(l), Right(h), _) => (l to h).map(_.toString)
        case (Left(l), Left(h), "O") => List(l, h)
        case (Left(l), Left(h), "E") => List(l, h)
        case (Left(l), Left(h), _) => List(l, h)
        case (l, h, _) => List(l.fold(x => x, x => x.toString), h.fold(x => x, x => x.toString))
      }).toList
    }).distinct.sorted
    val zipCodes = zips.map(_.code).distinct

    // These are exact comparisons against the upper-cased input; the zip code is compared as
    // given, with no case change.
    val cityIsValid = zips.exists(_.cityName == address.city.getOrElse("").toUpperCase)
    val streetNameIsValid = zips.exists(_.streetName == address.street.name.getOrElse("").toUpperCase)
    val suffixIsValid = zips.exists(_.suffix == address.street.suffix.getOrElse("").toUpperCase)
    val preDirectionIsValid = zips.exists(_.preDirect == address.street.preDirection.getOrElse("").toUpperCase)
    val postDirectionIsValid = zips.exists(_.postDirect == address.street.postDirection.getOrElse("").toUpperCase)
    val secondaryDesignatorIsValid = zips.exists(_.addressSecAbbr == address.street.secondaryDesignator.getOrElse("").toUpperCase)
    val secondaryValueIsValid = zips.exists(zip => validateSecondaryValue(address, zip))
    val zipCodeIsValid = zips.exists(_.code == address.postal.getOrElse(""))

    ZipResponse((stateIsValid, List.empty[String]),
      (cityIsValid, cityNames),
      (streetNameIsValid, streetNames),
      (streetNumberIsValid, List.empty[String]),
      (preDirectionIsValid, preDirections),
      (postDirectionIsValid, postDirections),
      (secondaryDesignatorIsValid, secondaryDesignators),
      (secondaryValueIsValid, secondaryValues),
      (suffixIsValid, suffixes),
      (zipCodeIsValid, zipCodes),
      zips)
  }

  /**
   * Same as buildValidCityStateResult, except that the state is also checked against the zips and
   * their distinct state abbreviations are offered as candidates.
   */
  private def buildValidPostalResult(zips: List[Zip], address: Address): ZipResponse = {
    val streetNumberIsValid = true
    val stateNames = zips.map(_.stateAbbr).distinct
    val cityNames = zips.map(_.cityName).distinct
    val streetNames = zips.map(_.streetName).distinct
    val suffixes = zips.map(_.suffix).distinct
    val preDirections = zips.map(_.preDirect).distinct
    val postDirections = zips.map(_.postDirect).distinct
    val secondaryDesignators = zips.map(_.addressSecAbbr).distinct
    val secondaryValues = zips.flatMap(z => {
      val lowNum = try {
        Right(z.addressSecLowNum.replaceAll("^0+(.+)", "$1").toInt)
      } catch {
        case nfe: java.lang.NumberFormatException => Left(z.addressSecLowNum.replaceAll("^0+(.+)", "$1"))
      }
      val highNum = try {
        Right(z.addressSecHighNum.replaceAll("^0+(.+)", "$1").toInt)
      } catch {
        case nfe: java.lang.NumberFormatException => Left(z.addressSecHighNum.replaceAll("^0+(.+)", "$1"))
      }

      val oddEven = z.addressSecOddEven
      ((lowNum, highNum, oddEven.toUpperCase) match {
        case (Right(l), Right(h), "O") => (l to h).filter(x => x % 2 == 1).map(_.toString)
        case (Right(l), Right(h), "E") => (l to h).filter(x => x % 2 == 0).map(_.toString)
        case (Right(l), Right(h), _) => (l to h).map(_.toString)
        case (Left(l), Left(h), "O") => List(l, h)
        case (Left(l), Left(h), "E") => List(l, h)
        case (Left(l), Left(h), _) => List(l, h)
        case (l, h, _) => List(l.fold(x => x, x => x.toString), h.fold(x => x, x => x.toString))
      }).toList
    }).distinct.sorted
    val zipCodes = zips.map(_.code).distinct

    val stateIsValid = zips.exists(_.stateAbbr == address.stateAbbreviation.getOrElse("").toUpperCase)
    val cityIsValid = zips.exists(_.cityName == address.city.getOrElse("").toUpperCase)
    val streetNameIsValid = zips.exists(_.streetName == address.street.name.getOrElse("").toUpperCase)
    val suffixIsValid = zips.exists(_.suffix == address.street.suffix.getOrElse("").toUpperCase)
    val preDirectionIsValid = zips.exists(_.preDirect == address.street.preDirection.getOrElse("").toUpperCase)
    val postDirectionIsValid = zips.exists(_.postDirect == address.street.postDirection.getOrElse("").toUpperCase)
    val secondaryDesignatorIsValid = zips.exists(_.addressSecAbbr == address.street.secondaryDesignator.getOrElse("").toUpperCase)
    val secondaryValueIsValid = zips.exists(zip => validateSecondaryValue(address, zip))
    val zipCodeIsValid = zips.exists(_.code == address.postal.getOrElse(""))

    ZipResponse((stateIsValid, stateNames),
      (cityIsValid, cityNames),
      (streetNameIsValid, streetNames),
      (streetNumberIsValid, List.empty[String]),
      (preDirectionIsValid, preDirections),
      (postDirectionIsValid, postDirections),
      (secondaryDesignatorIsValid, secondaryDesignators),
      (secondaryValueIsValid, secondaryValues),
      (suffixIsValid, suffixes),
      (zipCodeIsValid, zipCodes),
      zips)
  }

  /**
   * True when the address's unit value falls in a zip record's secondary range. Each value is
   * parsed to Int where possible and otherwise kept as text; input text is upper-cased, and a
   * bound such as "0005" parses to 5.
   */
  private def validateSecondaryValue(address: Address, zip: Zip): Boolean = {
    val secondaryValue = Try(Right(address.street.secondaryValue.getOrElse("").toInt)).getOrElse(Left(address.street.secondaryValue.getOrElse("").toUpperCase))
    val lowNumber = Try(Right(zip.addressSecLowNum.toInt)).getOrElse(Left(zip.addressSecLowNum))
    val highNumber = Try(Right(zip.addressSecHighNum.toInt)).getOrElse(Left(zip.addressSecHighNum))
    (secondaryValue, lowNumber, highNumber) match {
      // Empty input fails against a numeric range but matches when both bounds are also empty.
      case (Left(""), Right(_), Right(_)) => false
      case (Left(""), Left(""), Left("")) => true
      case (Right(secondary), Right(low), Right(high)) =>
        val oddEven = zip.addressSecOddEven.toUpperCase
        // Parity flag "O" needs an odd value, "E" an even one and "B" either; any other flag
        // fails.
        secondary >= low && secondary <= high && ((oddEven == "O" && secondary % 2 == 1) || (oddEven == "E" && secondary % 2 == 0) || oddEven == "B")
      case (Left(secondary), Left(low), Left(high)) =>
        secondary >= low && secondary <= high
      // Mixed kinds are compared as strings: input "A" with bounds 1 and 9 fails because "A" sorts
      // after "9". The all-text case above also compares lexicographically.
      case _ =>
        val secondary = if (secondaryValue.isRight) secondaryValue.right.get.toString else secondaryValue.left.get
        val low = if (lowNumber.isRight) lowNumber.right.get.toString else lowNumber.left.get
        val high = if (highNumber.isRight) highNumber.right.get.toString else highNumber.left.get
        secondary >= low && secondary <= high
    }
  }
}
