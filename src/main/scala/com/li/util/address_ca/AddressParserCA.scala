package com.li.util.address_ca

import java.nio.charset.CodingErrorAction
import java.util.Locale
import com.typesafe.config.Config
import scala.annotation.tailrec
import scala.io.{Codec, Source}
import scala.util.Try

/**
  * Provides case classes for [[AddressCA]] and Canadian [[StreetCA]]
  *
  * The expected input for [[AddressParserCA]] is a String representing a North
  * American address. The Canadian address will be parsed into an [[AddressCA]]
  * and [[StreetCA]] case class. The schemas of both are as follows:
  *
  * AddressCA
  *               |-- municipality: string (optional)
  *               |-- street: StreetCA (required)
  *               |-- province: string (optional)
  *               |-- postal: string (optional)
  *
  *               StreetCA
  *               |-- name: string (optional)
  *               |-- preDirection: string (optional)
  *               |-- primaryNumber: string (optional)
  *               |-- postDirection: string (optional)
  *               |-- secondaryDesignator: string (optional)
  *               |-- secondaryValue: string (optional)
  *               |-- suffix: string (optional)
  *               |-- isFrench: boolean (optional)
  *
  * Examples:
  * {{{
  * val parser = AddressParserCA(conf)
  * parser.parseAddress(messyAddress)
  * parser.parseAddressLine(messyAddressLine)
  * parser.abbreviateProvince(province)
  * parser.cleanPhoneNumber(rawPhone)
  * parser.filterCountryCode(rawPhone)
  * }}}
  *
  */
case class AddressCA(municipality: Option[String] = None,
                     street: StreetCA,
                     province: Option[String] = None,
                     postal: Option[String] = None)

case class StreetCA(name: Option[String] = None,
                    preDirection: Option[String] = None,
                    primaryNumber: Option[String] = None,
                    postDirection: Option[String] = None,
                    secondaryDesignator: Option[String] = None,
                    secondaryValue: Option[String] = None,
                    suffix: Option[String] = None,
                    isFrench: Boolean = false)

/**
 * Resource paths come from the addressCA.* settings. The maps are lazy, so a missing resource
 * fails on first use, not at construction.
 */
case class AddressParserCA(conf: Config) {

  /** Opens the province abbreviations file which contains province names,
    * abbreviations, and alternative forms.
    *
    * @return Map(province_possible_form -> abbreviated_form)
    */
  private lazy val provinceAbbreviations = {
    // This codec only applies within this block. Bad bytes are replaced instead of failing the
    // read.
    implicit val codec = Codec("UTF-8")
    codec.onMalformedInput(CodingErrorAction.REPLACE)
    codec.onUnmappableCharacter(CodingErrorAction.REPLACE)
    val file = Source.fromInputStream(getClass.getResourceAsStream(conf.getString("addressCA.provinceAbbreviations")))
    val lines = file.mkString.split("\n").map(_.split(","))
    file.close()
    // Each row needs at least three fields. Both the first and the third map to the second. Later
    // rows override earlier duplicate keys.
    lines.foldLeft(Map.empty[String, String]) { (m, a) => m ++ Map(a(0) -> a(1), a(2) -> a(1)) }
  }

  /** Opens the secondary units file which contains the identifiers for
    * secondary units and all possible abbreviations.
    *
    * @return Map(possible_form -> abbreviated_form)
    */
  private lazy val secondaryUnits = {
    val file = Source.fromInputStream(getClass.getResourceAsStream(conf.getString("addressCA.secondaryUnits")))(Codec.UTF8)
    val lines = file.mkString.split("\n").map(_.split(","))
    file.close()
    // Rows without exactly two fields are dropped silently.
    lines.collect { case Array(k, v) => k -> v }.toMap
  }

  /** Opens the street suffixes file which contains the identifiers
    * for suffixes and all possible abbreviations.
    *
    * @return Map(full_suffix -> abbreviated_forms)
    */
  private lazy val streetSuffixes = {
    val file = Source.fromInputStream(getClass.getResourceAsStream(conf.getString("addressCA.streetSuffixes")))(Codec.UTF8)
    val lines = file.mkString.split("\n").map(_.split(","))
    file.close()
    lines.collect {
      case x if x.size == 2 => {
        val k = x(0)
        val v = x(1)
        // Keys are upper-cased. Values keep their first letter upper and the rest lower, so "AVE"
        // becomes "Ave".
        k.toUpperCase(Locale.CANADA_FRENCH) -> {
          v.splitAt(1)._1.toUpperCase(Locale.CANADA_FRENCH) + v.splitAt(1)._2.toLowerCase(Locale.CANADA_FRENCH)
        }
      }
      // Two forms are joined with "|". getSuffixValue returns the second one for French.
      case x if x.size == 3 => {
        val k = x(0)
        val v1 = x(1)
        val v2 = x(2)
        k.toUpperCase(Locale.CANADA_FRENCH) -> {
          (v1.splitAt(1)._1.toUpperCase(Locale.CANADA_FRENCH) + v1.splitAt(1)._2.toLowerCase(Locale.CANADA_FRENCH)) + "|" +
            (v2.splitAt(1)._1.toUpperCase(Locale.CANADA_FRENCH) + v2.splitAt(1)._2.toLowerCase(Locale.CANADA_FRENCH))
        }
      }
    }.toMap
  }

  /** Map of English cardinal and intercardinal directions to their abbreviations.
    * These are the possible valid directions for a street.
    */
  private lazy val englishDirections: Map[String, String] = Map(
    "North" -> "N",
    "South" -> "S",
    "East" -> "E",
    "West" -> "W",
    "Northeast" -> "NE",
    "North East" -> "NE",
    "Northwest" -> "NW",
    "North West" -> "NW",
    "Southeast" -> "SE",
    "South East" -> "SE",
    "Southwest" -> "SW",
    "South West" -> "SW"
  )

  private lazy val reverseEnglishDirections: Map[String, String] = Map(
    "N" -> "North",
    "S" -> "South",
    "E" -> "East",
    "W" -> "West",
    "NE" -> "Northeast",
    "NW" -> "Northwest",
    "SE" -> "Southeast",
    "SW" -> "Southwest"
  )

  private lazy val frenchDirections: Map[String, String] = Map(
    "Nord" -> "N",
    "Sud" -> "S",
    "Est" -> "E",
    "Ouest" -> "O",
    "Nord-Est" -> "NE",
    "Nord-Est" -> "NE",
    "Nord-Ouest" -> "NO",
    "Nord Ouest" -> "NO",
    "Sud-Est" -> "SE",
    "Sud Est" -> "SE",
    "Sud-Ouest" -> "SO",
    "Sud Ouest" -> "SO"
  )

  private lazy val reverseFrenchDirections: Map[String, String] = Map(
    "N" -> "Nord",
    "S" -> "Sud",
    "E" -> "Est",
    "O" -> "Ouest",
    "NE" -> "Nord-Est",
    "NO" -> "Nord-Ouest",
    "SE" -> "Sud-Est",
    "SO" -> "Sud-Ouest"
  )

  /** @param messyAddress raw address string to be parsed ***Required
    * @return AddressCA case class
    *         Access values using dot notation. ie: parseAddress(address).street.name
    */
  def parseAddress(messyAddress: String): AddressCA = {
    // Order matters. The postal code is taken from the end first, then the province, then the
    // municipality. getPostal returns the words reversed, which is the order every later step
    // expects, including the private parseAddressLine.
    val address = standardizeAddress(messyAddress)
    val (postal, addressSansPostal) = getPostal(address)
    val (provinceAbbreviation, addressSansProvince) = getProvince(addressSansPostal, addressSansPostal)
    val (municipality, addressSansMunicipality) = getMunicipality(addressSansProvince, addressSansProvince)
    val street = parseAddressLine(addressSansMunicipality)

    AddressCA(
      if (municipality.isEmpty) None else Some(municipality),
      street,
      if (provinceAbbreviation.isEmpty) None else Some(provinceAbbreviation),
      if (postal.isEmpty) None else Some(postal)
    )
  }

  /** Parses street addresses
    *
    * @param messyAddressLine raw street address to be parsed ***Required
    * @return StreetCA case class
    *         Access values using dot notation. ie: parseAddressLine(address).name
    */
  def parseAddressLine(messyAddressLine: String): StreetCA = {
    // Reversed here because the private overload expects the last word first.
    parseAddressLine(standardizeAddress(messyAddressLine).split(" ").toList.reverse)
  }

  /** Provides the postal abbreviation for a Province/Territory
    *
    * If the input is not a known Province/Territory or abbreviation
    * this function will return None.
    *
    * @param state Can either be a variation of state or state abbreviation.
    * @return Postal Abbreviation of State
    */
  def abbreviateProvince(state: String): Option[String] = {
    val capitalizedProvince = cap(state)
    if (provinceAbbreviations.keys.toList.contains(capitalizedProvince))
      provinceAbbreviations.get(capitalizedProvince)
    else if (provinceAbbreviations.values.toList.contains(capitalizedProvince.toUpperCase))
      // Input that is already an abbreviation, in any case, comes back upper-cased.
      Some(capitalizedProvince.toUpperCase)
    else
      None
  }

  /**
    * Removes spaces, dots, a "+1" prefix, hyphens and parentheses and parses the rest as a number.
    * If the input is None or the rest is not a valid number, this function will return None.
    * @param rawPhone String representing a phone number.
    * @return The cleaned up phone number as a long integer
    */
  def cleanPhoneNumber(rawPhone: Option[String]): Option[Long] = {
    // "+1 (613) 555-0100" gives 6135550100. Every "+1" is removed, not only a prefix. Non-numeric
    // text or overflow gives None.
    Try {
      rawPhone.map {
        phone =>
          phone.replace(" ", "")
            .replace(".", "")
            .replace("+1", "")
            .replace("-", "")
            .replace("(","")
            .replace(")","")
            .toLong
      }
    }.getOrElse(None)
  }

  /**
    * Strips preceeding country code within a telephone number
    * @param rawPhone String representing a phone number.
    * @return A cleaned up number without country code at the front
    */
  def filterCountryCode(rawPhone: Option[String]): Option[String] = {
    Try {
      rawPhone.map {
        phone =>
          // Each step is anchored to the start. "1(613)5550100" becomes "(613) 5550100".
          phone.replaceFirst("^1 ", "")
            .replaceFirst("^1-","")
            .replaceFirst("^\\+1 ","")
            .replaceFirst("^1\\(", "\\(")
            .replaceFirst("\\)(\\d)", "\\) $1")
      }
    }.getOrElse(rawPhone)
  }

  /** Parses street addresses by iterating over the reversed address and
    * calling private methods that each parse out different parts of the
    * street. Order of private method calls is important as the street
    * address is modified as it is passed through the calls, with each
    * call taking the modified address as a parameter.
    *
    * @param address List of strings containing parts of streets (split on whitespace)
    * @return StreetCA
    */
  private def parseAddressLine(address: List[String]): StreetCA = {
    // The list arrives reversed (last word first), so getSecondary, getPostDirection and
    // getEnglishSuffix all work from the end of the line. It is reversed back before getNumber,
    // which works from the start.
    val cleanedAddress = address.map(_.replace(",", ""))
    // The getNumber() function doesn't handle secondary values like Suite #, Floor #, etc.
    // So, the secondary elements need to be extracted first.
    val (
      designator: String,
      value: String,
      addressNoSecondary: List[String]) = getSecondary(cleanedAddress, cleanedAddress)
    val (postDirection: String, addressNoPostDirection: List[String]) = getPostDirection(addressNoSecondary)
    val (englishSuffix: String, addressNoEnglishSuffix: List[String]) = getEnglishSuffix(addressNoPostDirection)
    // The numbers need to be pulled from the back of remaining address. This is due the fact that only the leftmost
    // numbers can be street numbers. Rural routes and Highways use numbers as names. Reversing the address
    // constrains the search.
    val reversedAddress: List[String] = addressNoEnglishSuffix.reverse
    val (
      primaryNumber: String,
      possiblePO: String,
      possibleSecondaryValue: String,
      possibleSecondaryDesignator: String,
      possibleSuffix: String,
      addressNoNumber: List[String]) = getNumber(reversedAddress, reversedAddress)
    // Since the numbers have been extracted, the next step is to extract any French suffixes.
    val (frenchSuffix: String, addressNoFrenchSuffix: List[String]) = if (englishSuffix.isEmpty) {
      getFrenchSuffix(addressNoNumber)
    } else {
      ("", addressNoNumber)
    }
    // English suffix wins. A French suffix is only looked for when no English one was found.
    // Otherwise the suffix seen by getNumber next to a highway or keyword is used.
    val suffix: String = {
      if (frenchSuffix.isEmpty && englishSuffix.nonEmpty) {
        englishSuffix
      } else if (frenchSuffix.nonEmpty && englishSuffix.isEmpty) {
        frenchSuffix
      } else if (frenchSuffix.isEmpty && englishSuffix.isEmpty) {
        possibleSuffix
      } else {
        frenchSuffix
      }
    }

    // Block for extracting the preDirection. Some directions span two words (Nord Ouest, North East).
    // These must be handled independently to avoid ambiguity.
    val (preDirection: String, addressNoPreDirection: List[String]) = getPreDirection(addressNoFrenchSuffix)

    // Now, the remaining words can be assumed to be the street's name.
    val streetName: String = getStreet(addressNoPreDirection)
    // The following is a work around for when the streetName inherits a sufix from being a non-compound. To insure
    // that POBox is captured as the streetName.
    val name = if (streetName.isEmpty && possiblePO.nonEmpty) possiblePO else streetName
    // The street is French when a French suffix was found.
    val isFrench = frenchSuffix.nonEmpty
    // Designator and value found by getSecondary take precedence over the possible ones found by
    // getNumber.
    StreetCA(
      name = if (name.isEmpty) None else Some(name),
      preDirection = if (preDirection.isEmpty) None else Some(preDirection),
      primaryNumber = if (primaryNumber.isEmpty) None else Some(primaryNumber),
      postDirection = if (postDirection.isEmpty) None else Some(postDirection),
      suffix = if (suffix.isEmpty) None else Some(suffix),
      secondaryDesignator = if (designator.isEmpty && possibleSecondaryDesignator != "") Some(possibleSecondaryDesignator) else if (designator.isEmpty) None else Some(designator),
      secondaryValue = if (possibleSecondaryValue.isEmpty) {
        if (value.isEmpty) None else Some(value)
      } else {
        if (value.isEmpty) Some(possibleSecondaryValue) else Some(value)
      },
      isFrench = isFrench
    )
  }

  @tailrec
  private def getNumber(
                         add: List[String],
                         bak: List[String],
                         nmbr: String = "",
                         box: String = "",
                         secvToBe: String = "",
                         secdToBe: String = "",
                         sfxToBe: String = "",
                         done: Boolean = false)
  : (String, String, String, String, String, List[String]) = {
    // Splits a number glued to letters: "12B" gives $1 "12" and $2 "B", and "1st" gives "1" and
    // "st". A word that does not match is returned unchanged by replaceAll.
    val regex = "(\\d+)[-\\s]*([A-Za-z]+.*)"

    // These vals exists to capture what will happen in the next round of
    // recursion.
    // Empty lists fall back to a default of "".
    val head +: tail = if (add.isEmpty) List("") else add
    val tailHead +: tailTail = if (tail.isEmpty) List("") else tail
    val nextIsNumberOrFraction = if (tailHead.isEmpty) false else isNumberOrFraction(tail.head)
    val nextIsFraction = if (tailHead.isEmpty) false else isFraction(tailHead)

    if (done) {
      (nmbr, box, secvToBe, secdToBe, sfxToBe, add)
    } else if (add.isEmpty) {
      // Running off the end without a number returns the untouched original list with whatever was
      // collected.
      getNumber(bak, bak, nmbr, box, secvToBe, secdToBe, sfxToBe, done = true)
    } else if (containsPOBox(add)) {

      // Restarts on the text after the first case-insensitive word "BOX". "PO BOX 12" splits to
      // List("", "12"); the empty word is dropped, so the next round takes 12 as the number.
      val newAddress = add.mkString(" ").split("(?i)\\b(PO)?BOX\\b", -1)(1).split(" ").toList.filter(_.nonEmpty)
      getNumber(newAddress, bak, nmbr, "PO BOX", secvToBe, secdToBe, sfxToBe, done = false)

    } else if (nmbr.isEmpty && isNumberOrFraction(head) && nextIsNumberOrFraction) {
      // We've extracted the primary number, but it needs to be reconciled with
      // a fractional street before returning the vals
      // ex: 3310 1/2 N Main St
      if (nextIsFraction) {
        // Number followed by a fraction: "3310 1/2 N Main" gives primary number "3310 1/2", and
        // both words are dropped.
        getNumber(tail.tail, bak, head + " " + tail.head, box, secvToBe, secdToBe, sfxToBe, done = true)
      } else if (secvToBe.isEmpty) {
        // Two plain numbers with no pending secondary value: "55 123 W Main" gives primary 123,
        // secondary value 55 and designator "Unit".
        getNumber(tail.tail, bak, tailHead, box, head, "Unit", sfxToBe, done = true)
      } else {
        getNumber(tail, bak, head, box, secvToBe, secdToBe, sfxToBe, done = true)
      }
    }
    else if (add.contains("&")) {
      // Keeps only what follows the first "&" and resets the number, so the number of the last
      // street in an intersection wins.
      val newAddress = add.mkString(" ").split("&").tail.mkString.split(" ").toList
      getNumber(newAddress, bak, "", box, secvToBe, secdToBe, sfxToBe, done = false)
    }
    else if (nmbr.isEmpty && isNumberOrFraction(head)) {
      // We've extracted the primary number, but it needs to be reconciled with
      // a possible secondary number before returning the vals
      // ex: 55 123 W Main St
      if ("ABCDFHIJLKMPQRGTUVXYZ1234567890".contains(tailHead.toUpperCase)) {
        // Reached when the word after the number is a substring of this string: a single letter or
        // digit, a run such as "123", or an empty tailHead when nothing follows. That word becomes
        // the secondary value ("12 B Main" gives number 12, value "B"). The letters E, N, O, S and
        // W are absent, so a following direction letter is never taken.
        getNumber(tailTail, bak, head , box, tailHead.toUpperCase, secdToBe, sfxToBe, done = true)
      } else if (tailHead == "-") {
        // "12 - 34 Main" gives primary 34 and secondary value 12 with designator "Unit".
        getNumber(tailTail.tail, bak, tailTail.head, box, head, "Unit", "", done = true)
      }
      else {
        getNumber(tail, bak, head, box, secvToBe, secdToBe, sfxToBe, done = true)
      }
    }
    else if (nmbr.isEmpty && isNumberOrFraction(head.replaceAll(regex, "$1"))) {
      // We've extracted the primary number, but it needs to be reconciled with
      // a 1st, 2nd, 3rd, Nth and Nst ending numbers
      // ex: 3310 1st st N
      val endings = List("ST", "ND", "RD", "TH")
      val newNumber = head.replaceAll(regex, "$1")
      val secv = head.replaceAll(regex, "$2").toUpperCase
      // An ordinal such as "1st" is a street name, not a house number, so no number is taken and
      // the whole list in bak is returned.
      if (endings.contains(secv)) {
        getNumber(bak, bak, nmbr, box, secv, secdToBe, sfxToBe, done = true)
      } else {
        getNumber(tail, bak, newNumber, box, secv, secdToBe, sfxToBe, done = true)
      }
    }
    else if (nmbr.isEmpty && isProvince(head)) {
      getNumber(add, bak, nmbr, box, secvToBe, secdToBe, sfxToBe, done = true)
    } else if (head == "-") {
      getNumber(tailTail, bak, tailHead, box, secvToBe, secdToBe, sfxToBe, done = true)
    } else if (List("HIGHWAY", "HWY").contains(head.toUpperCase) && isNumberOrFraction(tailHead)) {
      // "Hwy 7" gives number 7, and the highway word is kept as the suffix if the suffix file
      // knows it.
      val suffixValue = getSuffixValue(head)
      getNumber(tailTail, bak, tailHead, box, secvToBe, secdToBe, suffixValue, done = true)
    } else if (isKeyword(head)) {
      // A unit word takes the next word as its value. The designator is normalised to the file's
      // abbreviation, or "Unit" if unknown. Scanning continues because the house number may
      // follow.
      val secondaryUnit = {
        if (secondaryUnits.values.toList.contains(cap(head))) {
          cap(head)
        } else {
          secondaryUnits.getOrElse(cap(head), "Unit")
        }
      }
      getNumber(tailTail, bak, nmbr, box, tailHead, secondaryUnit, sfxToBe, done = false)
    } else if (isKeyword(tailHead)) {
      getNumber(head +: tailTail, bak, nmbr, box, secvToBe, secdToBe, getSuffixValue(tailHead), done = true)
    } else {
      getNumber(tail, bak, nmbr, box, secvToBe, secdToBe, sfxToBe, done = false)
    }
  }

  private def getPreDirection(add: List[String]): (String, List[String]) = {
    // If the first value in the street is a direction, we need to fugure out if it's a preDirection or
    // it's actually part of the steetName.
    val head +: tail = if (add.isEmpty) List("") else add
    val tailHead +: tailTail = if (tail.isEmpty) List("") else tail
    val direction: String = getDirectionValue(head)
    val nextIsDirection: Boolean = getDirectionValue(tailHead).nonEmpty
    val doubleWordDirection = getDirectionValue(head + tailHead)
    val tailTailHeadIskeyword = isKeyword(tailTail.headOption.getOrElse(""))

    // The list is in forward order here. A lone direction word with nothing after it stays as the
    // street name, not a pre-direction.
    if (direction.nonEmpty && nextIsDirection && tailTailHeadIskeyword) {
      (direction, tail)
    } else if (direction.nonEmpty && nextIsDirection && tailTail.headOption.getOrElse("").isEmpty) {
      (direction, tail)
    } else if (direction.nonEmpty && nextIsDirection && !tailTailHeadIskeyword) {
      // Two adjacent direction words that together form one direction ("North West" merges to NW
      // via cap) are consumed as a single pre-direction.
      if (doubleWordDirection.isEmpty) {
        (direction, tail)
      } else {
        (doubleWordDirection, tailTail)
      }
    } else if (direction.nonEmpty && tail.isEmpty) {
      ("", add)
    } else if (direction.isEmpty) {
      ("", add)
    } else {
      (direction, tail)
    }
  }

  @tailrec
  private def getStreet(add: List[String], str: String = "", done: Boolean = false): String = {
    val head +: tail = if (add.isEmpty) List("") else add

    if (done) {
      val cornerCaseStreetNames = Map(
        "PGA" -> "PGA",
        "ROUTE" -> "Route",
        "RT" -> "Route"
      )
      val filteredStreet = str.toUpperCase.replaceAll("\\s(\\d+)","")
      // "RT 9" or "Route 9" becomes "Route 9". The trailing number is stripped for the lookup and
      // then re-appended.
      if (cornerCaseStreetNames.contains(str.toUpperCase.replaceAll("\\s(\\d+)",""))) {
        val streetName = cornerCaseStreetNames(filteredStreet.toUpperCase).replaceAll("\\s(\\d+)","")
        val streetNumber = " " + str.replaceAll("[a-zA-z\\s]+","")
        (streetName + streetNumber).replaceAll("\\s$","")
      } else {
        str
      }
    }
    else if (head == "&") {
      // Only the words after the last "&" or "AND" form the name.
      getStreet(tail, "", done = false)
    }
    else if (head == "AND") {
      getStreet(tail, "", done = false)
    }
    else if (add.isEmpty) {
      // A name that is only a direction abbreviation is spelled out. English is tried first, so
      // shared keys such as "N" and "SE" get the English form.
      val directions = reverseEnglishDirections.get(str) match {
        case Some(d) => d
        case None => reverseFrenchDirections.getOrElse(str, str)
      }
      getStreet(add, directions, done = true)
    } else if (cleanHyphenatedStreet(head).size > 1) {
      if (isKeyword(str)) getStreet(tail, str + " " + head, done = false)
      else getStreet(cleanHyphenatedStreet(head) ++ tail, str, done = false)
    }
    else {
      val newAddress = if (str.isEmpty) cap(head) else str + " " + cap(head)
      getStreet(tail, newAddress, done = false)
    }
  }

  /**
   * Only the last word is tested. A hyphenated word is left for getStreet.
   */
  @tailrec
  private def getEnglishSuffix(address: List[String], suffix: String = "", done: Boolean = false): (String, List[String]) = {
    val head +: tail = if (address.isEmpty) List("") else address
    val newSuffix: String = getSuffixValue(head, Some("english"))
    if (done) (suffix, address)
    else if (cleanHyphenatedStreet(head).size > 1 || newSuffix.isEmpty) getEnglishSuffix(address, "", done = true)
    else getEnglishSuffix(tail, newSuffix, done = true)
  }

  /**
   * Unlike the English search, this receives the list in forward order, so only the first word is
   * tested.
   */
  @tailrec
  private def getFrenchSuffix(address: List[String], suffix: String = "", done: Boolean = false): (String, List[String]) = {
    val head +: tail = if (address.isEmpty) List("") else address
    val newSuffix: String = getSuffixValue(head, Some("french"))
    if (done) (suffix, address)
    else if (newSuffix.isEmpty) getFrenchSuffix(address, "", done = true)
    else getFrenchSuffix(tail, newSuffix, done = true)
  }

  @tailrec
  private def getPostDirection(address: List[String], postDirection: String = "", done: Boolean = false): (String, List[String]) = {
    val head +: tail = if (address.isEmpty) List("") else address
    val directionValue: String = getDirectionValue(head)
    // Consecutive trailing directions are prepended: reversed "West", "North" gives "W" and then
    // "NW".
    val newDirection: String = if (postDirection.isEmpty) directionValue else directionValue + postDirection
    if (done) (postDirection, address)
    else if (getDirectionValue(head).isEmpty) getPostDirection(address, postDirection, done = true)
    else if (address.isEmpty) getPostDirection(address, newDirection, done = true)
    else getPostDirection(tail, newDirection, done = false)
  }

  @tailrec
  private def getSecondary(
                            add: List[String],
                            bak: List[String],
                            secd: String = "",
                            secv: String = "",
                            done: Boolean = false
                          ): (String, String, List[String]) = {
    // These vals exists to capture what will happen in the next round of
    // recursion.
    val head +: tail = if (add.isEmpty) List("") else add
    val tailHead +: tailTail = if (tail.isEmpty) List("") else tail

    if (done) {
      // Trailing commas are removed from the results.
      (secd.replace(",", ""), secv.replace(",", ""), add)
    }
    else if (isNumber(head)) {
      if (containsPOBox(tail)) {
        getSecondary(tail, bak, secd, secv, done = false)
      } else if (isProvince(tailHead)) {
        // We need to handle for the fact that many streets will have numbers in them
        // while also making sure that we get the street number, not just the numbers
        // in the name.
        getSecondary(tail, bak, secd, secv, done = false)
      }
      else {
        getSecondary(tail, bak, secd, head, done = false)
      }
    }
    else if (secondaryUnits.keys.toList.contains(head)) {
      if (streetSuffixes.keys.toList.contains(secv.toUpperCase)) {
        // This is the case where the streetSuffix exists before the PrimaryNumber
        // ex: lane 32
        getSecondary(bak, bak, "", "", done = true)
      } else {
        getSecondary(tail, bak, secondaryUnits(head), secv, done = true)
      }
    }
    // Handes for when secondaryDesignator is already parsed
    // And we're still left with strings in the streetName
    // ie: E 1ST ST STE 300
    else if (secondaryUnits.values.toList.contains(head)) {
      getSecondary(tail, bak, head, secv, done = true)
    }
    else if (head.startsWith("#") && !containsPOBox(add)) {
      if ((secondaryUnits.keys.toList ++ secondaryUnits.values.toList).contains(cap(tailHead))) {
        val secondaryUnit: String = {
          if (secondaryUnits.values.toList.contains(cap(tailHead))) {
            cap(tailHead)
          } else {
            secondaryUnits.getOrElse(cap(tailHead), cap(tailHead))
          }
        }
        getSecondary(tailTail, bak, secondaryUnit, head.replace("#", ""), done = true)
      } else {
        getSecondary(tail, bak, secd, secv, done = false)
      }
    }
    else if (secv.nonEmpty && secd.isEmpty) {
      if ((secondaryUnits.keys.toList ++ secondaryUnits.values.toList).contains(cap(tailHead))) {
        val secondaryUnit: String = {
          if (secondaryUnits.values.toList.contains(cap(tailHead))) {
            cap(tailHead)
          } else {
            secondaryUnits.getOrElse(cap(tailHead), cap(tailHead))
          }
        }
        // Value is head plus the earlier number: "Apt B 5" gives designator "Apt" and value "B5".
        getSecondary(tailTail, bak, secondaryUnit, head + secv, done = true)
      } else if (
        (secondaryUnits.keys.toList ++ secondaryUnits.values.toList).contains(cap(head))
      ) {
        val secondaryUnit = {
          if (secondaryUnits.values.toList.contains(cap(head))) {
            cap(head)
          } else {
            secondaryUnits.getOrElse(cap(head), cap(head))
          }
        }
        getSecondary(tail, bak, secondaryUnit, secv, done = true)
      } else {
        // The trailing number had no unit word, so it belongs to the street, and nothing is
        // removed.
        getSecondary(bak, bak, secd, "", done = true)
      }
    } else if (isPossibleSuiteNumber(head, tailHead) && (
      secondaryUnits.keys.toList.contains(cap(tailHead)) ||
        secondaryUnits.values.toList.contains(tailHead)
      )
    ) {
      // "FRONT" before a unit word cancels extraction and returns the full list.
      if (tailHead.toUpperCase == "FRONT") {
        getSecondary(bak, bak, secd, secv, done = true)
      } else {
        getSecondary(tail, bak, secd, head.replace(",", ""), done = false)
      }
    }
    else if (getSuffixValue(tailHead).nonEmpty && getSuffixValue(head).isEmpty) {
      // This case is handles for when a suffix exists in a streetName and the
      // the parser is getting ready to exit.
      // In this case, the suffix and anything after should be
      // discarded and the parser should return immediately.
      // ex: E 1ST ST STE 300
      // In this case, " ST" needs to be discarded.
      // But numbered streets need to be handled properly.
      // ex: 10 S 1st St
      if (
        !isPossibleSuiteNumber("", head) &&
          (tailTail.length < 2 || tailTail.headOption.getOrElse("").toUpperCase == "PROVINCE")
      ) {
        // A suffix directly before head with under two words beyond it, or followed by "PROVINCE",
        // means head is part of the street, so nothing is removed.
        getSecondary(bak, bak, secd, secv, done = true)
      } else if (
        englishDirections.values.toList.contains(head.toUpperCase()) ||
          englishDirections.keys.toList.contains(head.capitalize) ||
          frenchDirections.values.toList.contains(head.toUpperCase()) ||
          frenchDirections.keys.toList.contains(head.capitalize)
      ) {
        getSecondary(bak, bak, secd, secv, done = true)
      } else if (head.startsWith("RR")) {
        // "RR5" gives designator "RR" and value "5".
        getSecondary(tail, bak, "RR", head.drop(2), done = true)
      } else {
        getSecondary(tail, bak, secd, head, done = true)
      }
    }
    else if (tailHead == "&") {
      getSecondary(tailTail, bak, secd, secv, done = false)
    }
    else {
      getSecondary(bak, bak, secd, secv, done = true)
    }
  }

  @tailrec
  private def getMunicipality(
                               add: List[String],
                               bak: List[String],
                               cit: String = "",
                               done: Boolean = false
                             ): (String, List[String]) = {
    // These vals exists to capture what will happen in the next round of
    // recursion.
    val head +: tail = if (add.isEmpty) List("") else add
    val tailHead +: _ = if (tail.isEmpty) List("") else tail
    // An empty list before done means no municipality was found, so bak is returned whole. On
    // success, commas are stripped and an inner " St " becomes " St. ", e.g. "Sault St Marie"
    // becomes "Sault St. Marie".
    if (add.isEmpty && !done) {
      ("", bak)
    }
    else if (done) {
      (cit.replace(",", "").replaceAll("\\sSt\\s"," St. "), add)
    }
    else if (isKeyword(head) && cit.isEmpty) {
      getMunicipality(tail, bak, mergeNames(cit, head), done = false)
    } else if (tailHead.endsWith(",")) {
      // A comma on the preceding word marks the boundary. "123 Main St, Ottawa" (reversed) yields
      // "Ottawa" and leaves the rest.
      getMunicipality(tail, bak, mergeNames(cit, head), done = true)
    }
    else if (head.startsWith("#")) {
      getMunicipality(add, bak, cit, done = true)
    }
    // Checks to see if the street needs to be cleaned (ie: E-ST)
    else if (cleanHyphenatedStreet(head).length > 1) {
      getMunicipality(add, bak, cit, done = true)
    }
    //Below are a list of checks for situations where a secondary designator needs to get passed by
    else if (
      cit.nonEmpty &&
        !isKeyword(head) &&
        add.nonEmpty &&
        isPossibleSuiteNumber(head, tailHead)
    ) {
      getMunicipality(add, bak, cit, done = true)
    }
    else if (cit.nonEmpty && !isKeyword(head) && add.nonEmpty) {
      getMunicipality(tail, bak, mergeNames(cit, head), done = false)
    }
    else if (cit.nonEmpty && isKeyword(head)) {
      // A keyword is passed over, not treated as the end, only when the word before it is FORT or
      // ROCKY.
      val preKeywordWhitelist = List("FORT", "ROCKY")
      if (preKeywordWhitelist.contains(tailHead.toUpperCase)) {
        getMunicipality(tail, bak, mergeNames(cit, head), done = false)
      } else {
        getMunicipality(add, bak, cit, done = true)
      }
    }
    else if (isKeyword(head)) {
      getMunicipality(add, bak, cit, done = true)
    }
    else if (containsPOBox(tail)) {
      getMunicipality(tail, bak, head, done = true)
    }
    else if (tail.isEmpty) {
      getMunicipality(add, bak, cit, done = true)
    }
    else if (getDirectionValue(head).isEmpty) {
      getMunicipality(tail, bak, mergeNames(cit, head), done = false)
    }
    else {
      getMunicipality(tail, bak, mergeNames(cit, head), done = false)
    }
  }

  @tailrec
  private def getProvince(
                           add: List[String],
                           bak: List[String],
                           pro: String = "",
                           cnt: Int = 5
                         ): (String, List[String]) = {
    // These vals exists to capture what will happen in the next round of
    // recursion.
    val head +: tail = if (add.isEmpty) List("") else add
    val newP = mergeNames(pro, head).replace(",", "")
    val pvs = provinceAbbreviations.values.toList
    val pks = provinceAbbreviations.keys.toList
    if (cnt == 0) {
      (pro.replace(",", ""), add)
    }
    else if (cnt == 5 && pvs.contains(newP)) {
      // A bare abbreviation is only accepted as the very last word, and only one word is consumed.
      // Matching is case-sensitive here, unlike abbreviateProvince.
      getProvince(add.tail, bak, newP, 0)
    }
    else if (pks.contains(newP)) {
      // Up to four words are merged from the end, so multi-word names can match. The matched words
      // are dropped and the abbreviation is returned.
      getProvince(tail, bak, provinceAbbreviations(newP), 0)
    }
    else if (cnt == 1) {
      // This handles for the cases where the street name is the same as the province
      getProvince(bak, bak, "", 0)
    }
    else if (add.isEmpty) {
      // If no match is found by the time cnt reaches 1, the branch above returns bak unchanged
      // with no province.
      getProvince(add, bak, newP, cnt - 1)
    }
    else {
      getProvince(tail, bak, newP, cnt - 1)
    }
  }

  /**
   * The word BOX or POBOX counts, unless the list starts with a keyword.
   */
  private def containsPOBox(address: List[String]): Boolean = {
    val fullAddress: String = address.mkString(" ").toUpperCase
    !isKeyword(address.headOption.getOrElse("")) && "\\b(PO)?BOX\\b".r.findFirstIn(fullAddress).nonEmpty
  }

  private def mergeNames(value: String, addition: String): String = {
    val secondLetterIsADirection = getDirectionValue(value.split(" ").head).nonEmpty
    val firstLetterIsADirection = getDirectionValue(addition).nonEmpty
    // Two direction words merge without a space ("North" + "West" gives "NorthWest"), which cap
    // and the direction maps resolve to one direction.
    if (firstLetterIsADirection && secondLetterIsADirection) {
      addition + value
    } else if (value.isEmpty) {
      addition
    } else {
      addition + " " + value
    }
  }

  private def getPostal(address: String): (String, List[String]) = {
    //This is handled outside the typical flow of getters as the zipcode needs
    // to be removed before municipality is parsed.
    val addressParts: List[String] = address.split(" ").toList.reverse
    val head +: tail = if (addressParts.isEmpty) List("") else addressParts
    val tailHead +: tailTail = if (tail.isEmpty) List("") else tail
    // A last word of three characters or fewer is joined with the word before it, so "K1A 0B1" is
    // tried as one code. If parsing fails, the full reversed list is returned.
    val (postal, leftover) = if (head.size <= 3 && !head.contains("-")) {
      (parsePostal(tailHead + " " + head), tailTail)
    } else {
      (parsePostal(head), tail)
    }
    if (postal.isEmpty) (postal, addressParts) else (postal, leftover)
  }

  /**
   * Accepts full names in any case via cap, or abbreviations in any case. English is checked
   * first. Returns "" for non-directions.
   */
  private def getDirectionValue(value: String): String = {
    // Used to get the Direction values from the directions dicitionaries
    val v = cap(value)
    if (englishDirections.keys.toList.contains(cap(value))) {
      englishDirections(v)
    } else if (englishDirections.values.toList.contains(v.toUpperCase)) {
      v.toUpperCase
    } else if (frenchDirections.keys.toList.contains(cap(value))) {
      frenchDirections(v)
    } else if (frenchDirections.values.toList.contains(v.toUpperCase)) {
      v.toUpperCase
    } else {
      ""
    }
  }

  /**
   * Numbers and fractions count as keywords, as do unit names, unit abbreviations and suffix names
   * or abbreviations.
   */
  private def isKeyword(value: String): Boolean = {
    val v = cap(value)
    val allKeywords = secondaryUnits.keys.toList ++
      secondaryUnits.values.toList ++
      streetSuffixes.values.toList.flatMap(_.split("\\|"))
    isNumberOrFraction(v) ||
      allKeywords.contains(v) ||
      streetSuffixes.keys.toList.contains(v.toUpperCase)
  }

  /**
   * Returns "" when the word is neither a suffix name nor one of its abbreviations.
   */
  private[util] final def getSuffixValue(value: String, translation: Option[String] = None): String = {
    val capitalizedValue = cap(value)
    val suffixValues = streetSuffixes.values.toList.foldLeft(List.empty[String]) {
      (xs, x) =>
        val newSuffixesToBe = x.split("\\|")
        val newSuffix1 = newSuffixesToBe.head
        newSuffixesToBe.tail.headOption match {
          case Some(newSuffix2) => newSuffix1 :: newSuffix2 :: xs
          case None => newSuffix1 :: xs
        }
    }

    val capitalizedSuffixValues = streetSuffixes.keys.toList.map(cap) ++ suffixValues.map(cap)

    if (capitalizedSuffixValues.contains(capitalizedValue)) {
      // A full suffix name returns its first stored form, or its second when translation is
      // "french" and a second exists. Any translation other than "french" behaves like None. An
      // abbreviation is returned through cap.
      if (streetSuffixes.keys.toList.map(cap).contains(capitalizedValue)) {
        val suffixesToBe = streetSuffixes(value.toUpperCase).split("\\|")
        if (translation.contains("french")) {
          suffixesToBe.tail.headOption.getOrElse(suffixesToBe.head)
        } else {
          suffixesToBe.head
        }
      } else {
        cap(value)
      }
    } else {
      ""
    }
  }

  /**
   * Step order matters. Parentheses are spaced before they are stripped. " AND " becomes a bare
   * "&" before whitespace is collapsed. Lines become ", " so getMunicipality sees a comma
   * boundary. Spaces are added around dots before all dots are removed, so "A.B" ends as "A B".
   * "US 7" becomes "US Hwy 7" for getNumber's highway case.
   */
  private def standardizeAddress(address: String): String = {
    address
      .replaceAll("^\\s+","")
      .replaceAll(" ca$", "")
      .replaceAll(" CA$", "")
      .replaceAll(" Canada$", "")
      .replaceAll(" CANADA$", "")
      .replace("(SEC)","")
      .replaceAll("(.+)\\(", "$1 (")
      .replaceAll("\\)(.+)", ") $1")
      .replaceAll("\\((.+)\\)", "$1")
      .replaceAll("(?i)\\sAND\\s", " & ")
      .replaceAll("(?i)\\sI\\.E\\.\\s", " ")
      .replaceAll("(?i)\\sET\\sAL\\s", " ")
      .replaceAll("(?i)\\sIN\\sCARE\\sOF\\s", " ")
      .replaceAll("(?i)\\sCARE\\sOF\\s", " ")
      .replaceAll("(?i)\\sTHE\\s", " ")
      .replaceAll("(?i)\\sBY\\s", " ")
      .replaceAll("(?i)\\sFOR\\s", " ")
      .replaceAll("(?i)\\sAT\\s", " ")
      .replaceAll("(?i)\\sALSO\\s", " ")
      .replaceAll("(?i)\\sATTENTION\\s", " ")
      .replaceAll("(?i)\\sATTN\\s", " ")
      .replaceAll("(?i)\\s#\\s(\\S)", " #$1")
      .replaceAll("(?i)P O BOX", "PO BOX")
      .replaceAll("(?i)US (\\d+)", "US Hwy $1")
      .replaceAll("(.+)#", "$1 #")
      .replaceAll("\n", ", ")
      .replaceAll("\t", " ")
      .replaceAll("\\s+", " ")
      .replaceAll(",(\\S)", ", $1")
      .replaceAll("\\s,(\\S)", ", $1")
      .replaceAll("(\\S),\\s", "$1, ")
      .replaceAll("\\.(\\S)", ". $1")
      .replaceAll("\\s\\.\\s", ". ")
      .replaceAll("\\s\\.(\\S)", ". $1")
      .replaceAll("(\\S)\\.\\s", "$1. ")
      .replaceAll("\\.", "")
      .replaceAll("\\s,\\s", ", ")
  }

  private def cleanHyphenatedStreet(value: String): List[String] = {
    if (value.contains("-")) {
      val suffixes: List[String] = streetSuffixes.keys.toList ++ streetSuffixes.values.toList.flatMap(_.split("\\|"))
      val valueList = value.split("-").toList
      val truthList = valueList.map(v => suffixes.contains(v.toUpperCase))
      val newValueList = valueList.map { newValue =>
        if (streetSuffixes.keys.toList.contains(newValue.toUpperCase)) {
          cap(streetSuffixes(newValue.toUpperCase).split("\\|").head)
        } else {
          cap(newValue)
        }
      }
      val anyAreTrue = truthList.contains(true)
      // Splits only if at least one part is a suffix. Suffix names are replaced by their stored
      // form. Callers test size > 1 to detect a split.
      if (anyAreTrue) newValueList else List(value)
    }
    else {
      List(value)
    }
  }
  /**
   * Names are compared after cap. Abbreviations must match exactly.
   */
  private def isProvince(value: String): Boolean = {
    provinceAbbreviations.keys.toList.contains(cap(value)) ||
      provinceAbbreviations.values.toList.contains(value)
  }
  // Only suiteName is checked against the secondary units
  private def isPossibleSuiteNumber(value: String, suiteName: String): Boolean = {
    val secondaryValues = (
      secondaryUnits.keys.map(_.toLowerCase) ++ secondaryUnits.values.map(_.toLowerCase)
      ).toList
    secondaryValues.contains(suiteName.toLowerCase)
  }

  /**
   * Lowercases, then per word: "ca" becomes "CA". Words starting with a digit are upper-cased
   * unless ordinal, so "12b" becomes "12B" but "1st" stays. Other words are capitalised, then each
   * hyphen part too, so "nord-est" becomes "Nord-Est".
   */
  private def cap(value: String): String = {
    val wordEndings = List("ST", "ND", "RD", "TH")

    val spaceWord = value.toLowerCase.split(" ").map { word =>
      val letters = word.replaceAll("^\\d+", "").toUpperCase //Get the Letters of the word
      if (word == "ca")
        "CA"
      else if ("^(\\d)".r.findAllIn(word).toList.nonEmpty && !wordEndings.contains(letters)) {
        word.toUpperCase
      } else {
        word.capitalize
      }
    }.mkString(" ")

    spaceWord.split("-").map(_.capitalize).mkString("-")
  }

  private def isNumberOrFraction(value: String): Boolean = {
    if (isNumber(value)) {
      true
    } else if (isFraction(value)) {
      true
    } else {
      false
    }
  }

  /**
   * Exactly two integer parts: "1/2" is true, while "1/2/3" and "/2" are false.
   */
  private def isFraction(value: String): Boolean = {
    if (value.contains("/")) {
      val values = value.split("/")
      if (values.length != 2) {
        false
      } else {
        values.forall(isNumber)
      }
    } else {
      false
    }
  }

  /**
   * Anything Int.toInt accepts, so signed values count. Digit runs beyond Int range do not.
   */
  private def isNumber(value: String): Boolean = Try(value.toInt).isSuccess

  /**
   * Accepts "K1A 0B1", "K1A0B1" or "K1A-0B1", always returned with one space. Letter case is kept.
   */
  private def parsePostal(postal: String): String = {
    val cleanPostal = postal.replace(",", "")
    if (cleanPostal.matches("[a-zA-Z]\\d[a-zA-Z] \\d[a-zA-Z]\\d" )) {
      cleanPostal
    } else if (cleanPostal.matches("[a-zA-Z]\\d[a-zA-Z]\\d[a-zA-Z]\\d")) {
      val zip = cleanPostal.splitAt(3)
      zip._1 + " " + zip._2
    } else if (cleanPostal.matches("[a-zA-Z]\\d[a-zA-Z]-\\d[a-zA-Z]\\d")) {
      val zip = cleanPostal.split("-")
      zip(0) + " " + zip(1)
    } else {
      ""
    }
  }
}
