package com.li.util.address_us

import java.nio.charset.CodingErrorAction

import com.typesafe.config.Config

import scala.annotation.tailrec
import scala.io.{Codec, Source}
import scala.util.{Failure, Success, Try}

/** The representation of an address for the United States post service.
  *
  * @param city The full city name.
  * @param plus4Code The USPS assigned plus 4 code for an address
  * @param street The parsed street address line
  * @param stateAbbreviation The two letter abbreviation for a state or territory
  * @param postal The 5 digit USPS assigned zip code for an address
  */
case class Address(city: Option[String] = None,
                   plus4Code: Option[String] = None,
                   street: Street,
                   stateAbbreviation: Option[String] = None,
                   postal: Option[String] = None)

/** The representation of a USPS formatted street address line.
  *
  * @param name The street name
  * @param pmb The private mailbox designator
  * @param preDirection The directional prior to the street address
  * @param primaryNumber The street number
  * @param postDirection The directional after the street address
  * @param secondaryDesignator The parsed street address secondary unit designator such as Apt
  * @param secondaryValue The value associated with the secondary unit designator such as Apt 3B
  * @param suffix The street abbreviation such as RD for Road.
  * @param numberAddition Any letters attached to the primary number such as the B in 12B.
  */
case class Street(name: Option[String] = None,
                  pmb: Option[String] = None,
                  preDirection: Option[String] = None,
                  primaryNumber: Option[String] = None,
                  postDirection: Option[String] = None,
                  secondaryDesignator: Option[String] = None,
                  secondaryValue: Option[String] = None,
                  suffix: Option[String] = None,
                  numberAddition: Option[String] = None)

/** An address line and postal parser for the United States. Relies on the United States Postal Service standards for
  * address formats.
  *
  * This parser works by reading an input address one word at a time from right to left looking for identifiers
  * that help determine if a word is part of the street name, city name or designator value. The hard part about
  * parsing an address line this way is that different parts of the address have very similar structures (and can
  * have the same values). For example:
  *
  *       Ex 1:   City: NEW   State: YORK           or  City: NEW YORK
  *
  *       Ex 2:   Street: TEXAS Avenue      or        Street: Avenue      City: Texas City
  *
  * We often don't know what we are looking at until we have read more of the address. The approach is to read the
  * address one word at a time from right to left, to do the best we can at each word to figure out what we are
  * looking at until we can prove otherwise, and to fall back to a backup of the input when needed.
  */
case class AddressParserUS(conf: Config) {

  // Initialize the encoding using a Codec
  implicit val codec = Codec("UTF-8")
  // The implicit codec is used when reading the resource tables, so bad bytes are replaced instead
  // of raising an error.
  codec.onMalformedInput(CodingErrorAction.REPLACE)
  codec.onUnmappableCharacter(CodingErrorAction.REPLACE)

  // Used to resolve state abbreviations, secondary units, street suffixes, and country names.
  private lazy val stateAbbreviations: Map[String, String] = { val source = Source.fromInputStream(
    getClass.getResourceAsStream(conf.getString("addressUS.stateAbbreviations")))
    try source.mkString finally source.close() }.split("\n").map(_.split(",")).collect { case Array(k, v) => (k, v)}.toMap

  /**
   * Each table file is split on \n only, so a \r line ending stays in the value; a line that does
   * not split into exactly two fields is dropped.
   */
  private lazy val secondaryUnits: Map[String, String] = { val source = Source.fromInputStream(
    getClass.getResourceAsStream(conf.getString("addressUS.secondaryUnits")))
    try source.mkString finally source.close() }.split("\n").map(_.split(",")).collect { case Array(k, v) => (k, v)}.toMap

  private lazy val streetSuffixes: Map[String, String] = { val source = Source.fromInputStream(
    getClass.getResourceAsStream(conf.getString("addressUS.streetSuffixes")))
    try source.mkString finally source.close() }.split("\n").map(_.split(",")).collect { case Array(k, v) => (k, v)}.toMap

  /**
   * The country table uses | as separator, so names may contain commas.
   */
  private lazy val countryCodes: Map[String, String] = { val source = Source.fromInputStream(
    getClass.getResourceAsStream(conf.getString("addressUS.countryCodes")))
    try source.mkString finally source.close() }.split("\n").map(_.split("\\|")).collect { case Array(k, v) => (k, v)}.toMap

  /** Returns the ISO 2 letter code for a given country. If the country argument is already a 2 letter ISO code or
    * does not appear in the country table, the original value of country will be returned. If country is None the
    * option will be mapped over to return None.
    *
    * @param country The possible name of the country to return the ISO value for
    * @return None if country is None, the ISO code if it exists, or the original value provided
    */
  def getCountryCode(country: Option[String]): Option[String] = country.map { c =>
    // The upper-cased input is compared with the table keys, so the table must hold upper-case
    // names; an unknown name comes back upper-cased, not as given.
    val capitalizedCountry = c.toUpperCase
    if (countryCodeKeys.contains(capitalizedCountry)) countryCodes(capitalizedCountry)
    else if (countryCodeValues.contains(capitalizedCountry)) capitalizedCountry
    else capitalizedCountry
  }

  // Directionals and their respective abbreviations
  private lazy val directions = Map("North" -> "N", "South" -> "S", "East" -> "E", "West" -> "W",
    "Northeast" -> "NE", "North East" -> "NE", "Northwest" -> "NW", "North West" -> "NW", "Southeast" -> "SE",
    "South East" -> "SE", "Southwest" -> "SW", "South West" -> "SW")

  private lazy val reverseDirections = Map("N" -> "North", "S" -> "South", "E" -> "East", "W" -> "West", "NE" -> "Northeast",
    "NW" -> "Northwest", "SE" -> "Southeast", "SW" -> "Southwest")

  /**
   * These strict vals force the lazy tables, so all resource files are read when the parser is
   * built.
   */
  private val stateAbbreviationKeys = stateAbbreviations.keys.toList
  private val stateAbbreviationValues = stateAbbreviations.values.toList
  private val reverseDirectionKeysLower = reverseDirections.keys.map(_.toLowerCase).toList
  private val capWordEndings = List("ST", "ND", "RD", "TH")
  /**
   * Capitalized copies for getSuffixValue, which compares in capitalized form.
   */
  private val streetSuffixKeysCap = streetSuffixes.keys.toList.map(capitalize(_))
  private val streetSuffixValuesCap = streetSuffixes.values.toList.map(capitalize(_))
  private val capitalizedSuffixValuesCap = streetSuffixKeysCap ++ streetSuffixValuesCap
  private val countryCodeKeys = countryCodes.keys.toList
  private val countryCodeValues = countryCodes.values.toList
  private val stateNamesCap = stateAbbreviations.keys.toList.map(_.capitalize)
  private val secondaryUnitKeys = secondaryUnits.keys.toList
  private val secondaryUnitValues = secondaryUnits.values.toList
  private val secondaryUnitsAll = secondaryUnitKeys ++ secondaryUnitValues
  private val streetSuffixKeys = streetSuffixes.keys.toList
  private val streetSuffixValues = streetSuffixes.values.toList
  private val streetSuffixesAll = streetSuffixKeys ++ streetSuffixValues
  private val directionValues = directions.values.toList
  private val directionKeys = directions.keys.toList
  /**
   * Suffix keys are left out here; isKeyword checks them separately in upper case.
   */
  private val allKeywords = secondaryUnits.keys.toList ++ secondaryUnits.values.toList ++ streetSuffixes.values.toList

  /** Parses a messy address line into a clean Address object.
    *
    * This is the primary method for address.AddressParserUS.
    *
    * @param messyAddress An unstandardized address containing city, state, and postal values.
    * @return An Address object containing a parsed address
    */
  def parseAddress(messyAddress: String): Address = {

    // The steps below split on single spaces, so whitespace is collapsed here first. The words are
    // then read from the end: postal, then state, then city, and what is left is the street line.
    val address = standardizeAddress(messyAddress)

    // Try to parse the postal code
    val (postal, plus4, addressSansPostal) = getPostal(address)

    // Try to parse the state
    val (stateAbbreviation, addressSansState) = getState(addressSansPostal, addressSansPostal)

    // Try to parse the city
    val (city, addressSansCity) = getCity(addressSansState, addressSansState)

    // Parse the street address line
    val street = parseAddressLine(addressSansCity)

    // Each step reports "not found" as an empty string, which becomes None here.
    Address(
      if (city.isEmpty) None else Some(city),
      if (plus4.isEmpty) None else Some(plus4),
      street,
      if (stateAbbreviation.isEmpty) None else Some(stateAbbreviation),
      if (postal.isEmpty) None else Some(postal)
    )
  }

  /** Parses a street address line.
    *
    * @param messyAddressLine An address line containing a street, po box, private mailbox, etc.
    * @return A Street object containing the parsed street address
    */
  def parseAddressLine(messyAddressLine: String): Street = {
    // The list overload expects words last-first, as parseAddress passes them.
    parseAddressLine(standardizeAddress(messyAddressLine).split(" ").toList.reverse)
  }

  /** Converts an input string to a state abbreviation if possible.
    *
    * @param state Full state name
    * @return State abbreviation if the state is found, None otherwise.
    */
  def abbreviateState(state: String): Option[String] = {
    // Full names are compared after capitalize and abbreviations in upper case, so "ma" and "MA"
    // give the same result.
    val capitalizedState = capitalize(state)
    if (stateAbbreviationKeys.contains(capitalizedState)) stateAbbreviations.get(capitalizedState)
    else if (stateAbbreviationValues.contains(capitalizedState.toUpperCase)) Some(capitalizedState.toUpperCase)
    else None
  }

  /** Removes most non-numeric characters from a string and parses out the remaining number as a long. If a non numeric
    * string is passed or if None is passed you will get a None back
    *
    * @param rawPhone The initial formatted phone number.
    * @return The raw phone number as a long
    */
  def cleanPhoneNumber(rawPhone: Option[String]): Option[Long] = {
    // Every +1 is removed, not only a leading one, and any other character left, such as letters,
    // makes toLong fail and gives None. "+1 (555) 123-4567" gives 5551234567, but "1-555-123-4567"
    // keeps the 1 and gives 15551234567.
    Try { rawPhone.map(phone => phone.replace(" ", "")
      .replace(".", "")
      .replace("+1", "")
      .replace("-", "")
      .replace("(", "")
      .replace(")", "")
      .toLong)
    }.getOrElse(None)
  }

  /** Removes a leading US country code 1 from a formatted phone number. If None is passed, a None will be returned.
    *
    * @param rawPhone The initial formatted phone number.
    * @return The phone number without a leading country code
    */
  def filterCountryCode(rawPhone: Option[String]): Option[String] = {
    // Each prefix pattern is tried once in this order, then a space is put after the closing
    // parenthesis: "1(555)1234567" becomes "(555) 1234567".
    Try {
     rawPhone.map(phone =>
      phone
        .replaceFirst("^1 ", "")
        .replaceFirst("^1-", "")
        .replaceFirst("^\\+1 ", "")
        .replaceFirst("^1\\(", "\\(")
        .replaceFirst("\\)(\\d)", "\\) $1")
      )
    }.getOrElse(rawPhone)
  }

  /** Parses a single line address. Not meant to be used alone. Call this through parseAddress or
    * parseAddressLine(String).
    *
    * @param address The address line split into words and reversed
    * @return A Street object with the properly parsed fields.
    */
  final private[util] def parseAddressLine(address: List[String]): Street = {

    // Commas are dropped from every word, so a comma marks no boundary in the street line.
    val cleanedAddress = address.map(_.replace(",", ""))

    // Try to parse the secondary designator e.g. APT 101 or # 101
    val (designator, value, pmb, addressNoSecondary) = getSecondary(cleanedAddress, cleanedAddress)

    // Try to parse the post directional
    val (postDirection, addressNoSecondaryDirection) = getPostDirection(addressNoSecondary)

    // Try to parse the suffix
    val (suffix, addressNoSuffix) = getSuffix(addressNoSecondaryDirection)

    // Try to parse the number
    val reversedAddress = addressNoSuffix.reverse
    // getNumber and the later steps read in writing order, so the list is turned back first.
    val (primaryNumber, possiblePO, possibleSecondaryValue, possibleSecondaryDesignator, possibleNumberAddition, addressNoNumber) = getNumber(reversedAddress,
      reversedAddress)

    // Try to parse the pre directional
    val (preDirection, addressNoPreDirection) = getPreDirection(addressNoNumber)

    // Try to parse the street names
    val streetName = getStreet(addressNoPreDirection)

    // Pull all the parsed elements together
    val name = if (streetName.isEmpty && !possiblePO.isEmpty) possiblePO else streetName

    // This moves a lonely secondary designator value to the street name field. For example a street of:
    // 302 W 3rd R would have the R in the secondary value field as it is correctly parsed as R being a way to
    // identify 3RD as the street name and not a compass direction. Thus, we must move it to the name field.
    val finalName = if (name.isEmpty) {
      if (!possibleSecondaryValue.isEmpty && possibleSecondaryDesignator.isEmpty) {
        Some(possibleSecondaryValue)
      } else None
    } else Some(name)
    // Mirrors the test above, so a value moved into the name is not also reported as the secondary
    // value.
    val finalSecondaryValue = if (name.isEmpty && !possibleSecondaryValue.isEmpty && possibleSecondaryDesignator.isEmpty) None else Some(possibleSecondaryValue)
    // A designator or value from getSecondary wins over one inferred by getNumber, such as Ste
    // from 12-4.
    Street(
      finalName,
      if (pmb.isEmpty) None else Some(pmb),
      if (preDirection.isEmpty) None else Some(preDirection),
      if (primaryNumber.isEmpty) None else Some(primaryNumber),
      if (postDirection.isEmpty) None else Some(postDirection),
      if (designator.isEmpty && possibleSecondaryDesignator != "") Some(possibleSecondaryDesignator) else if (designator.isEmpty) None else Some(designator),
      if (possibleSecondaryValue.isEmpty) { if (value.isEmpty) None else Some(value) } else { if (value.isEmpty) finalSecondaryValue else Some(value) },
      if (suffix.isEmpty) None else Some(suffix),
      if (possibleNumberAddition.isEmpty) None else Some(possibleNumberAddition)
    )
  }

  /** Parse a single part of the full address line. Here we try to identify the primary number, a PO BOX, and any
    * values attached to the primary number. The address is read from left to right.
    *
    * @param address The address line in reading order
    * @param backup A backup of the input in case we read too many items and need to reset
    * @param number The primary number, if found
    * @param box PO BOX if a PO Box was found
    * @param possibleSecondaryValue A value following the number that may be a secondary value
    * @param possibleSecondaryDesignator A secondary designator inferred from a hyphenated number
    * @param possibleNumberAddition Letters attached to the primary number
    * @param done Boolean telling us when we have finished parsing this part of the address line
    * @return 6 tuple of the number, the box, the possible secondary value, the possible secondary designator,
    *         the possible number addition and the remaining address line
    */
  @tailrec final private[util] def getNumber(address: List[String], backup: List[String], number: String = "",
                                             box: String = "", possibleSecondaryValue: String = "",
                                             possibleSecondaryDesignator: String = "",
                                             possibleNumberAddition: String = "",
                                             done: Boolean = false): (String, String, String, String, String, List[String]) = {

    // A number followed by letters, ex: 12B or 12-B
    val regex = "(\\d+)[-\\s]*([A-Za-z]+.*)"

    // Missing words default to "" and an empty list, so the checks below never take the head of an
    // empty list.
    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail
    val tailHead = if (tail.isEmpty) "" else tail.head
    val tailTail = if (tail.isEmpty) List.empty[String] else tail.tail

    val nextIsNumberOrFraction = if (tailHead.isEmpty) false else isNumberOrFraction(tail.head)

    if (done) {
      (number, box, possibleSecondaryValue, possibleSecondaryDesignator, possibleNumberAddition, address)
    } else if (address.isEmpty) {
      // Running out of words means no number was found; the whole input is returned, keeping any
      // box already recorded.
      getNumber(backup, backup, number, box, possibleSecondaryValue, possibleSecondaryDesignator,
        possibleNumberAddition, done = true)
    } else if (containsPOBox(address)) {
      // Continue with whatever follows the word BOX
      val newAddress = address.mkString(" ").split("(?i)\\b(PO)?BOX\\b", -1)(1).split(" ").toList
      // Only the text after the first BOX is kept and the box is recorded as "PO BOX"; PO BOX 367
      // goes on with 367.
      getNumber(newAddress, backup, number, "PO BOX", possibleSecondaryValue, possibleSecondaryDesignator,
        possibleNumberAddition, done = false)
    } else if (number.isEmpty && isNumberOrFraction(head) && nextIsNumberOrFraction) {
      // A number followed by a fraction, ex: 123 1/2
      getNumber(tail.tail, backup, s"$head ${tail.head}", box, possibleSecondaryValue, possibleSecondaryDesignator,
        possibleNumberAddition, done = true)
    } else if (address.contains("&")) {
      // Keep only what follows the intersection marker
      val newAddress = address.mkString(" ").split("&").tail.mkString.split(" ").toList
      // Everything before the & is dropped and any number so far is cleared, so the number is
      // looked for after the &.
      getNumber(newAddress, backup, "", box, possibleSecondaryValue, possibleSecondaryDesignator,
        possibleNumberAddition, done = false)
    } else if (number.isEmpty && isNumberOrFraction(head)) {
      // contains is a substring test on the whole string, which lacks E, N, S and W, so a compass
      // letter after the number is left for the directionals. A digit run such as 45, or an empty
      // next word, also matches; the empty word leaves the value empty.
      if ("ABCDFHIJLKMOPQRGTUVXYZ1234567890".contains(tailHead.toUpperCase)) {
        getNumber(tailTail, backup, head, box, tailHead.toUpperCase, possibleSecondaryDesignator,
          possibleNumberAddition, done = true)
      } else {
        getNumber(tail, backup, head, box, possibleSecondaryValue, possibleSecondaryDesignator,
          possibleNumberAddition, done = true)
      }
    } else if (number.isEmpty && isNumberOrFraction(head.replaceAll(regex, "$1"))) {
      val endings = List("ST", "ND", "RD", "TH")
      val newNumber = head.replaceAll(regex, "$1")
      val potentialSecondaryValue = head.replaceAll(regex, "$2").toUpperCase
      // The input is restored whole with no number, so the word stays in the street name; 3RD
      // splits into 3 and RD.
      if (endings.contains(potentialSecondaryValue)) {
        // An ordinal street name such as 3RD rather than a primary number
        getNumber(backup, backup, number, box, possibleSecondaryValue, possibleSecondaryDesignator,
          possibleNumberAddition, done = true)
      } else {
        // 12B gives number 12 and number addition B.
        getNumber(tail, backup, newNumber, box, possibleSecondaryValue, possibleSecondaryDesignator,
          potentialSecondaryValue, done = true)
      }
    } else if (number.isEmpty && isState(head)) {
      // A state name where the number would be stops the search without consuming it.
      getNumber(address, backup, number, box, possibleSecondaryValue, possibleSecondaryDesignator,
        possibleNumberAddition, done = true)
    } else if (head.contains("-") && isNumberOrFraction(head.split("-").head)) {
      // A hyphenated value such as 12-4 is read as the number and a suite value
      val h :: t = head.split("-").toList
      // 12-4 gives number 12, secondary value 4 and designator Ste.
      getNumber(tail, backup, h, box, t.headOption.getOrElse(""), "Ste", possibleNumberAddition, done = true)
    } else {
      // Words before the number are skipped and not returned, unless no number is found and the
      // input is restored.
      getNumber(tail, backup, number, box, possibleSecondaryValue, possibleSecondaryDesignator,
        possibleNumberAddition, done = false)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify the pre directional. It will return a
    * tuple with the direction, if one is found, and the remaining address line with the directional value removed.
    *
    * Two directions in a row may be merged into one (ex: North West -> NW). A direction followed by a state name
    * such as Carolina, Virginia or Dakota and then a number is not treated as a direction.
    *
    * @param address The full address line
    * @return Tuple of the direction found and the remaining address line.
    */
  final private[util] def getPreDirection(address: List[String]): (String, List[String]) =  {

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail
    val tailHead = if (tail.isEmpty) "" else tail.head
    val tailTail = if (tail.isEmpty) List.empty[String] else tail.tail

    val direction = getDirectionValue(head)
    val nextIsDirection = !getDirectionValue(tailHead).isEmpty
    // The words are joined without a space, so North West and N W become "NorthWest", capitalized
    // to "Northwest", and "NW", both found in the direction tables.
    val doubleWordDirection = getDirectionValue(head + tailHead)
    val tailTailHeadIskeyword = isKeyword(tailTail.headOption.getOrElse(""))
    val tailTailHeadIsNumber = isNumber(tailTail.headOption.getOrElse(""))
    val tailHeadIsState = List("CAROLINA", "VIRGINIA", "DAKOTA").contains(tailHead.toUpperCase)

    // When a second direction follows and a number, unit or suffix word, or nothing, comes after
    // it, only the first is the directional and the second stays as the street name. A lone
    // direction with no word after it is also kept as the street name.
    if (!direction.isEmpty && nextIsDirection && tailTailHeadIskeyword) {
      (direction, tail)
    } else if (!direction.isEmpty && nextIsDirection && tailTail.headOption.getOrElse("").isEmpty) {
      (direction, tail)
    } else if (!direction.isEmpty && nextIsDirection && !tailTailHeadIskeyword) {
      // With any other word after the pair, the pair is merged when the joined words form a known
      // direction.
      if (!doubleWordDirection.isEmpty) (doubleWordDirection, tailTail) else (direction, tail)
    } else if (!direction.isEmpty && tail.isEmpty) {
      ("", address)
    } else if (!direction.isEmpty && tailHeadIsState && tailTailHeadIsNumber) {
      ("", address)
    } else if (!direction.isEmpty) {
      (direction, tail)
    } else {
      ("", address)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify the PO Box or any part of the input address
    * that is part of the street name.
    *
    * NOTE: There is a cornerCase list of choice street abbreviations being replaced once parsing is done.
    *
    * @param address Address input being parsed
    * @param street Progressively built street name
    * @param done Boolean telling us when we have finished parsing this part of the address line
    * @return The street name found in the address line if any is found.
    */
  @tailrec final private[util] def getStreet(address: List[String], street: String = "", done: Boolean = false): String = {

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail

    if (done) {
      val cornerCaseStreetAbbreviations: Map[String, String] =
        Map("PGA" -> "PGA",
            "ROUTE" -> "Route",
            "RT" -> "Route",
            "RTE" -> "Route",
            "ST" -> "Saint",
            "MT" -> "Mount",
            "MNT" -> "Mount",
            "FT" -> "Fort",
            "MTN" -> "Mountain",
            "HWY" -> "Highway",
            "HIWAY" -> "Highway",
            "HIGHWAY" -> "Highway",
            "CNTY" -> "County",
            "RD" -> "Road",
            "CR" -> "County Road",
            "BYP" -> "BYPASS",
            "SR" -> "State Road",
            "TSR" -> "Township Road")
      // Logic to deal with highways.
      val upStreet = street.toUpperCase.replace("-", " ")
      // Interstate forms are tested on the upper-cased text with hyphens as spaces, then rewritten
      // on the original, so I-95 becomes "Interstate 95". The .+ needs a character after the first
      // digit, so a one-digit route such as I5 is left as is.
      val cleanedStreet =
        if (!upStreet.matches("^I\\d+.+") &&
          !upStreet.matches("^IH\\d+.+") &&
          !upStreet.matches("^I \\d+.+") &&
          !upStreet.matches("^I-\\d+.+")) {
          if (upStreet.contains("INTERSTATE HIGHWAY") || upStreet.contains("INTERSTATE HWY")) {
            street.replaceAll("(?i)interstate highway", "Interstate")
              .replaceAll("(?i)interstate hwy", "Interstate")
          } else if (upStreet.contains("FARM TO MARKET")) {
            street.replaceAll("(?i)farm to market", "FM")
              .replaceAll("(?i)hwy FM", "FM")
          } else if (upStreet.contains("ST HWY") || upStreet.contains("ST HIGHWAY")) {
            street.replaceAll("(?i)st hwy", "State Highway")
              .replaceAll("(?i)st highway", "State Highway")
          } else if (upStreet.contains("ST RD")) {
            street.replaceAll("(?i)st rd", "State Road")
          } else if (upStreet.contains("ST RT") || upStreet.contains("ST RTE")) {
            street.replaceAll("(?i)st rt", "State Route")
              .replaceAll("(?i)st rte", "State Route")
          } else if (upStreet.matches("^US \\d+.+")) {
            street.replaceAll("(?i)us (\\d+)(.+)", "US Highway $1$2")
          } else if (upStreet.matches(".+\\d.+")) {
            // A number together with a state name or abbreviation is taken as a state highway
            if ((stateNamesCap.exists(v => upStreet.contains(v.toUpperCase))) ||
              stateAbbreviationValues.exists(v => upStreet.split(" ").contains(v.toUpperCase))) {
              // A number with a state name or abbreviation becomes a state highway: with a table
              // row mapping Texas to TX, "Texas Hwy 71" becomes "TX 71", then "TX HWY 71", and the
              // word mapping below turns HWY into Highway. The digit needs a character on each
              // side, so "Texas 7" is left as is.
              val s = {
                if (street.contains("-")) {
                  val splitStreet = street.split("-")
                  val streetHead = splitStreet.head
                  val streetTail = splitStreet.tail.mkString(" ")
                  s"$streetHead $streetTail"
                } else street
              }
              // Every full state name is replaced as a plain substring, not bounded by words.
              val abbreviatedStreet: String = stateAbbreviationKeys.foldLeft(s)((st, a) =>
                st.replace(a, stateAbbreviations(a)))
              // Any Highway, Hwy or Hiway word before a number is dropped so that a single HWY is
              // placed before the last number.
              abbreviatedStreet.replaceAll("(?i)highway (\\d+)", "$1")
                .replaceAll("(?i)hwy (\\d+)", "$1")
                .replaceAll("(?i)hiway (\\d+)", "$1")
                .replaceAll("(.+) (\\d+)", "$1 HWY $2")
            } else street
          } else street
        } else {
          street.replaceAll("^I(\\d+)(.+)", "Interstate $1$2")
            .replaceAll("^IH(\\d+)(.+)", "Interstate $1$2")
            .replaceAll("^I (\\d+)(.+)", "Interstate $1$2")
            .replaceAll("^I-(\\d+)(.+)", "Interstate $1$2")
        }
      // Applied word by word to every street, highway or not, so a lone ST becomes Saint and RD
      // becomes Road.
      cleanedStreet.split(" ").map { word =>
        cornerCaseStreetAbbreviations.getOrElse(word.toUpperCase, word)
      }.mkString(" ")

    } else if (head == "&") {
      // The & specifies an intersection therefore saying there is more than one street name. There is a precedence
      // implied in which one shows up first in this case -- not sure what it is yet.
      getStreet(tail, "", done = false)
    } else if (head == "AND") {
      // AND specifies an intersection the same way as &.
      getStreet(tail, "", done = false)
    } else if (address.isEmpty) {
      // All words are read; a lone direction abbreviation is spelled out as the street name.
      getStreet(address, reverseDirections.getOrElse(street, street), done = true)
    } else if (cleanHyphenatedStreet(head).size > 1) {
      // A hyphenated word with a suffix part is split and its parts fed back in, unless the name
      // so far is a number, unit or suffix word, in which case it is kept whole.
      if (isKeyword(street)) getStreet(tail, street + " " + head, done = false)
      else getStreet(cleanHyphenatedStreet(head) ++ tail, street, done = false)
    } else {
      // isStreet keeps street words that equal a state abbreviation in title case rather than
      // upper case.
      val newAddress = if (street.isEmpty) capitalize(head, isStreet = true)
      else street + " " + capitalize(head, isStreet = true)

      getStreet(tail, newAddress, done = false)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify the suffix. Once we have found the suffix we
    * figure we've got the whole thing and exit. It will return a tuple with the suffix, if one is found,
    * and the remaining input String with the suffix removed.
    *
    * NOTE: There is an off chance that the word we find the suffix that is actually the street name. For example,
    * Ex: 12 Avenue E. However this is a rare case and not currently catered to in the code.
    *
    * @param address The full address line
    * @return Tuple of the suffix found and the remaining address line.
    */
  @tailrec final private[util] def getSuffix(address: List[String], suffix: String = "",
                                    done: Boolean = false): (String, List[String]) = {

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail

    // Only the last word of the line is checked, so at most one suffix is removed.
    val newSuffix = getSuffixValue(head)

    if (done) {
      (suffix, address)
    } else if (cleanHyphenatedStreet(address.headOption.getOrElse("")).size > 1) {
      getSuffix(address, "", done = true)
    } else if (newSuffix.isEmpty) {
      getSuffix(address, "", done = true)
    } else {
      getSuffix(tail, newSuffix, done = true)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify the post address directional value.
    * It will return a tuple with the complete post directional, if one is found, and the remaining input
    * String with the directional value removed.
    *
    * @param address The full address line
    * @param postDirection The full post directional if found
    * @param done Boolean telling us when we have finished parsing this part of the address line
    * @return Tuple of the post directional and the remaining address input (hopefully) without the directional value
    */
  @tailrec final private[util] def getPostDirection(address: List[String], postDirection: String = "",
                                       done: Boolean = false): (String, List[String]) = {

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail

    val directionValue = getDirectionValue(head)
    // Words arrive last-first, so each new direction is put in front: "Main St N W" is read as W,
    // then N, and gives "NW".
    val newDirection = if (postDirection.isEmpty) directionValue else directionValue + postDirection

    if (done) (postDirection, address)
    else if (getDirectionValue(head).isEmpty) getPostDirection(address, postDirection, done = true)
    else if (address.isEmpty) getPostDirection(address, newDirection, done = true)
    else getPostDirection(tail, newDirection, done = false)
  }

  /** Parse a single part of the full address line. Here we try to identify a secondary designator on the address such
    * as Apt, # or ste. Once we have found a designator we are done. It will return a 4 tuple with the secondary unit
    * designator, if one is found, and value associated with the designator (such as Apt 2B) if found. It returns two
    * other values. One, a private mailbox number if that is found and the remaining input String with the secondary
    * designator and its number values removed.
    *
    * In terms of precedence we assume they go in the following order:
    *
    * Precedence: ADDRESS LINES | DESIGNATOR | NUMBER/VALUE (ie. APT 3A)
    *             123 Stage Street | Condo | 101
    *             123 Stage Street | Condo # 101
    *             123 Stage Street | Condo | Apt 1A
    *             123 Stage Street | Condo # 101 | Apt 1A
    *             123 Stage Street | PMB 33 | Condo # 101 | Apt 1A
    *
    * @todo This will take some thinking to figure out if there are edge cases. We end up not caring *too* much about
    * the precedence of the designators but we want to make sure the PMB is found. There may be cases where that
    * precedence isn't PMB 33 | Condo # 101 | APT 1A ...
    *
    * @param address The full address line
    * @param backup A backup of the input in case we read too many items off the iterator and need to reset
    * @param pmb The private mail box value
    * @param secondaryDesignator The street designator such as APT, ROOM, etc.
    * @param secondaryValue The value associated with the designator such as the 3B in APT 3B
    * @param done Boolean telling us when we have finished parsing this part of the address line
    * @return 4 tuple of the secondary designator, the secondary designator value, the private mailbox, and
    *         the remaining input String with the secondary designator and number values removed
    */
  @tailrec final private[util] def getSecondary(
    address: List[String],
    backup: List[String],
    pmb: String = "",
    secondaryDesignator: String = "",
    secondaryValue: String = "",
    done: Boolean = false
  ): (String, String, String, List[String]) = {

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail
    val tailHead = if (tail.isEmpty) "" else tail.head
    val tailTail = if (tail.isEmpty) List.empty[String] else tail.tail

    if (done) {
      // We have this step just to worry about stripping commas once and in one place
      val cleanSecondaryDesignator = secondaryDesignator.replace(",", "")
      val cleanPmb = pmb.replace(",", "")
      val cleanSecondaryValue = secondaryValue.replace(",", "")
      // When only a # value was found, it is returned in the secondary value slot with an empty
      // pmb, and the first of the remaining words is dropped as well.
      if (!secondaryValue.isEmpty || pmb.isEmpty) {
        (cleanSecondaryDesignator, cleanSecondaryValue.toUpperCase, cleanPmb.toUpperCase, address)
      } else {
        (cleanSecondaryDesignator, cleanPmb.toUpperCase, cleanSecondaryValue.toUpperCase, tail)
      }
    } else if (isNumber(head)) {
      if (containsPOBox(tail)){
        // When we have a P.O. BOX 123 or Ste 123 or Ste PO Box 123 we want to make sure
        // the PO BOX is found and such that we don't just assume Ste is our secondary designator
       getSecondary(tail, backup, pmb, secondaryDesignator, secondaryValue, done = false)
      } else if (isState(tailHead)){
        // Avoids confusion with address like 4500 Virginia Beach VA
        getSecondary(tail, backup, pmb, secondaryDesignator, secondaryValue, done = false)
      } else if (tailHead == "&") {
        // Read backwards, "5 & 7" arrives as 7, &, 5: this step stores "& 7" and skips both words,
        // and the next number is put in front to give "5 & 7".
        getSecondary(tailTail, backup, pmb, secondaryDesignator, tailHead + " " + head, done = false)
      } else if (secondaryValue.startsWith("&")) {
        getSecondary(tail, backup, pmb, secondaryDesignator, head + " " + secondaryValue, done = false)
      } else {
        // A bare number is held as the candidate value while reading goes on to find its
        // designator.
        getSecondary(tail, backup, pmb, secondaryDesignator, head, done = false)
      }
    } else if (secondaryUnitKeys.contains(head)) {
      // Avoids confusion with address like 110 S Suite St
      if (streetSuffixKeys.contains(secondaryValue.toUpperCase)) {
        // Everything found so far, the pmb included, is discarded and the full input restored.
        getSecondary(backup, backup, "", "", "", done = true)
      } else {
        // The full unit word is replaced by its abbreviation from the table.
        getSecondary(tail, backup, pmb, secondaryUnits(head), secondaryValue, done = true)
      }
    } else if (secondaryUnitValues.contains(head)) {
      getSecondary(tail, backup, pmb, head, secondaryValue, done = true)
    } else if (head.startsWith("#") && !containsPOBox(address)) {
      // The !containsPOBox check keeps a # combined with a box, ex: #BOX, from being read as a secondary value.
      if (secondaryUnitsAll.contains(capitalize(tailHead))) {
        // Read backwards, APT #5 arrives as #5 then APT; the unit word is mapped to its table
        // abbreviation unless it already is one.
        val secondaryUnit = if (secondaryUnitValues.contains(capitalize(tailHead))) capitalize(tailHead) else secondaryUnits.getOrElse(capitalize(tailHead), capitalize(tailHead))
        getSecondary(tailTail, backup, pmb, secondaryUnit, head.replace("#", ""), done = true)
      } else {
        // A # value with no unit word before it is held as the pmb and reading goes on.
        getSecondary(tail, backup, head.replace("#", ""), secondaryDesignator, secondaryValue, done = false)
      }
    } else if (!secondaryValue.isEmpty && secondaryDesignator.isEmpty) {
      if (secondaryUnitsAll.contains(capitalize(tailHead))) {
        val secondaryUnit = if (secondaryUnitValues.contains(capitalize(tailHead))) capitalize(tailHead) else secondaryUnits.getOrElse(capitalize(tailHead), capitalize(tailHead))
        // A word and a value split by a space, as in Apt B 3 read backwards, are joined into "B3"
        // when the word before them is a unit word.
        getSecondary(tailTail, backup, pmb, secondaryUnit, head + secondaryValue, done = true)
      } else if (secondaryUnitsAll.contains(capitalize(head))) {
        val secondaryUnit = if (secondaryUnitValues.contains(capitalize(head))) capitalize(head) else secondaryUnits.getOrElse(capitalize(head), capitalize(head))
        getSecondary(tail, backup, pmb, secondaryUnit, secondaryValue, done = true)
      } else {
        // A value with no unit word before it is dropped and the input restored.
        getSecondary(backup, backup, pmb, secondaryDesignator, "", done = true)
      }
    } else if (isPossibleSuiteNumber(head, tailHead) && (secondaryUnitKeys.contains(capitalize(tailHead)) || secondaryUnitValues.contains(tailHead))) {
      // A value such as 5A preceded by a unit word is held, and the next step takes the unit word
      // as its designator.
      getSecondary(tail, backup, pmb, secondaryDesignator, head.replace(",", ""), done = false)
    } else if (!getSuffixValue(tailHead).isEmpty && getSuffixValue(head).isEmpty) {
      // A word right after a street suffix, as B in 12 Main St B, may be a unit value. If fewer
      // than two words precede the suffix, or STATE comes just before it, the word is part of the
      // street, unless it is itself a unit word.
      val stop = !isPossibleSuiteNumber("", head) && (tailTail.length < 2 || tailTail.headOption.getOrElse("").toUpperCase == "STATE")
      if (stop) {
        getSecondary(backup, backup, pmb, secondaryDesignator, secondaryValue, done = true)
      } else if (directionValues.contains(head.toUpperCase()) || directionKeys.contains(head.capitalize)) {
        // A direction after the suffix is the post directional, so the input is restored for
        // getPostDirection.
        getSecondary(backup, backup, pmb, secondaryDesignator, secondaryValue, done = true)
      } else {
        // Taken as the value with no designator.
        getSecondary(tail, backup, pmb, secondaryDesignator, head, done = true)
      }
    } else if (tailHead == "&") {
      // The current word and the & after it are skipped and the search goes on.
      getSecondary(tailTail, backup, pmb, secondaryDesignator, secondaryValue, done = false)
    } else {
      // Nothing recognized, so the input is returned whole.
      getSecondary(backup, backup, pmb, secondaryDesignator, secondaryValue, done = true)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify all of the parts of the address line that
    * contain the city name. It will return a tuple with the complete city name, if one is found, and the remaining input
    * String with the city name removed.
    *
    * @param address The full address line to be parsed
    * @param backup A backup of the input in case we read too many items and need to reset
    * @param city progressively built city name
    * @param done Boolean telling us when we have finished parsing this part of the address line
    * @return A tuple of the city name and the address without the city name
    */
  @tailrec final private[util] def getCity(address: List[String], backup: List[String], city: String = "",
                               done: Boolean = false): (String, List[String]) = {

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail
    val tailHead = if (tail.isEmpty) "" else tail.head

    // Running out of words before a stop leaves no street, so no city is reported and the input is
    // kept.
    if (address.isEmpty && !done) {
      ("", backup)
    } else if (done) {
      // Cleaning up St. Marx and the like to be Saint Marx
      val replacements = Map("ST" -> "Saint", "MT" -> "Mount", "MNT" -> "Mount", "FT" -> "Fort", "MTN" -> "Mountain")
      // ST LOUIS becomes "Saint LOUIS", then "Saint Louis"; the abbreviation must have a space,
      // start, end or comma on each side, so only whole words change.
      val newCityName = replacements.foldLeft((city.toUpperCase)) ((cityName, replacement) => {
        val regex = "(^|\\s)" + replacement._1 + "(\\s|$|,)"
        cityName.replaceAll(regex, "$1" + replacement._2 + "$2")
      })

      (capitalize(newCityName.replace(",", "")), address)
    } else if (isKeyword(head) && city.isEmpty) { // if city is empty, keywords can be city names. Ex: Virginia Beach
      getCity(tail, backup, mergeNames(city, head), done = false)
    } else if (tailHead.endsWith(",")) {
      // A comma on the next word ends the street, so this word ends the city: "123 Main St, Fort
      // Myers" gives Fort Myers.
      getCity(tail, backup, mergeNames(city, head), done = true)
    } else if (head.startsWith("#")) {
      // A # word belongs to the unit, so the city ends without it.
      getCity(address, backup, city, done = true)
    } else if (cleanHyphenatedStreet(head).length > 1) {
      // A hyphenated word with a suffix part belongs to the street.
      getCity(address, backup, city, done = true)
    } else if (!city.isEmpty && !isKeyword(head) && address.nonEmpty
      && isPossibleSuiteNumber(head, tailHead)) {
      // A word right after a unit word is a unit value, not part of the city.
      getCity(address, backup, city, done = true)
    } else if (!city.isEmpty && !isKeyword(head) && address.nonEmpty) {
      getCity(tail, backup, mergeNames(city, head), done = false)
    }  else if (!city.isEmpty && isKeyword(head)) {
      // Keywords commonly appear before city names and not after so consider this the end.
      // Selecting common exceptions here.
      val preKeywordWhitelist: List[String] = List("SALT", "WEST", "PALM")
      // After SALT, WEST or PALM in writing order, the keyword stays in the city and reading goes
      // on.
      if (preKeywordWhitelist.contains(tailHead.toUpperCase)) getCity(tail, backup, mergeNames(city, head), done = false)
      else getCity(address, backup, city, done = true)
    } else if (isKeyword(head)) {
      getCity(address, backup, city, done = true)
    } else if (containsPOBox(tail)) {
      // Occasionally you get an address that looks like  456 Main, PO Box 367 Farmington MA 31337
      // where the street name and city name are adjacent.
      getCity(tail, backup, head, done = true)
    } else if (tail.isEmpty) {
      // With one word left and no city built, the word is kept for the street and no city is
      // reported.
      getCity(address, backup, city, done = true)
    } else {
      getCity(tail, backup, mergeNames(city, head), done = false)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify the US State.
    *
    * @param address The full address line to be parsed
    * @param backup A backup of the input in case we read too many items and need to reset
    * @param state The state abbreviation, if found
    * @param count When the count reaches 0 we consider parsing to be complete
    * @return A tuple of the state name and the address without the state name
    */
  @tailrec final private[util] def getState(address: List[String], backup: List[String], state: String = "",
                            count: Int = 5): (String, List[String]) ={

    val head = if (address.isEmpty) "" else address.head
    val tail = if (address.isEmpty) List.empty[String] else address.tail
    // Commas are dropped so that "MA," still matches.
    val stateToEvaluate = mergeNames(state, head).replace(",", "")

    // From count 5 down to 1 each call puts one more word in front, so a state name of up to five
    // words is tried against the table; the check at count 1 still runs before the input is
    // restored.
    if (count == 0) {
      (state.replace(",", ""), address)
    } else if (count == 5 && stateAbbreviationValues.contains(stateToEvaluate.toUpperCase)) {
      // Only the last word of the address may be a bare abbreviation, compared in upper case, so
      // "ma" and "MA" both match.
      getState(address.tail, backup, stateToEvaluate.toUpperCase, count = 0)
    } else if (stateAbbreviationKeys.contains(stateToEvaluate)) {
      // Full names are compared exactly as merged, with no case change, so the words must match
      // the table keys' case; the reversed words York, New merge to "New York".
      getState(tail, backup, stateAbbreviations(stateToEvaluate), count = 0)
    } else if (count == 1) {
      // No state found, restore the input
      getState(backup, backup, "", count = 0)
    } else if (address.size == 0) {
      // happens when all we have is city, state
      getState(address, backup, stateToEvaluate, count - 1)
    } else {
      getState(tail, backup, stateToEvaluate, count - 1)
    }
  }

  /** Parse a single part of the full address line. Here we try to identify the postal code.
    *
    * @param address The full address line to be parsed
    * @return A 3-tuple containing the postal and the plus4 parsed from the address, as well as the remaining
    *         elements of the address to be parsed.
    */
  final private[util] def getPostal(address: String): (String, String, List[String]) = {

    val splitAndReversedAddress = address.split(" ").toList.reverse
    // Only the last word is examined: 02134-1234 gives postal 02134 and plus4 1234.
    val possiblePostal = splitAndReversedAddress.head
    val postal = parsePostal(possiblePostal)
    val plus4 = parsePlus4(possiblePostal)
    // When no postal is found, the word stays in the address.
    if (postal.isEmpty) (postal, plus4, splitAndReversedAddress)
    else (postal, plus4, splitAndReversedAddress.tail)
  }

  // ------------------------------------------------------------------------ //
  // ----------------------[ VALIDATORS & EVALUATORS ]----------------------- //
  // ------------------------------------------------------------------------ //

  /** Checks to see if the entire input has a P.O. Box in it.
    *
    * @param address An iterator for the address
    * @return True if the address contains BOX
    */
  final private[util] def containsPOBox(address: List[String]): Boolean = {
    val fullAddress = address.mkString(" ").toUpperCase
    // BOX (or POBOX) may be any word of the joined, upper-cased text, but a list whose first word
    // is a number, unit or suffix word never counts.
    !isKeyword(address.headOption.getOrElse("")) && "\\b(PO)?BOX\\b".r.findFirstIn(fullAddress).nonEmpty
  }

  /** A means of merging name values such as those for cities and streets.
    * Basically, if there are two compass directions. merge with compass direction madness.
    *
    * @param value The progressively built name value (ex: for a city Myers would get passed in first then Fort)
    * @param addition The next word of the name (ex: for a city Fort would get passed in after Myers)
    * @return The merged names
    */
  final private[util] def mergeNames(value: String, addition: String): String = {
    // mergeNames("Myers", "Fort") gives "Fort Myers"; two directions are joined without a space,
    // so mergeNames("West", "North") gives "NorthWest".
    if (!getDirectionValue(value.split(" ").head).isEmpty && !getDirectionValue(addition).isEmpty) addition + value
    else if (value.isEmpty) addition else s"$addition $value"
  }

  /** Looks up the input in both the keys and values of the direction table.
    *
    * @param value The word being evaluated
    * @return The direction abbreviation if the input is a direction, an empty string otherwise
    */
  final private[util] def getDirectionValue(value: String): String = {
    // Full names and abbreviations are accepted in any case, and the result is always the
    // upper-case abbreviation.
    val v = capitalize(value)
    if (directionKeys.contains(capitalize(value))) {
      directions(v)
    } else if (directionValues.contains(v.toUpperCase)) {
      v.toUpperCase
    } else ""
  }

  /** Evaluates a word to see if it is a number, a fraction, or contained in the keyword list.
    *
    * @param value The word being evaluated
    * @return True if word is a number or keyword
    */
  final private[util] def isKeyword(value: String): Boolean = {
    // Numbers and fractions count as keywords. Unit keys, unit values and suffix values are
    // compared capitalized, suffix keys in upper case, so the tables must hold them that way.
    val v = capitalize(value)
    isNumberOrFraction(v) || allKeywords.contains(v) || streetSuffixKeys.contains(v.toUpperCase())
  }

  /** Validator for when a string is a suffix value such as rd, road or lane.
    *
    * @param value The value being evaluated
    * @return True if value is a street suffix, false otherwise.
    */
  final private[util] def isSuffixValue(value: String): Boolean = {
    val v = capitalize(value)
    streetSuffixKeys.contains(v.toUpperCase()) || streetSuffixes.values.toList.contains(v)
  }

  /** Get validator for when a string is a suffix value such as rd, road or lane.
    *
    * @param value The value being evaluated
    * @return Suffix value if one is found
    */
  final private[util] def getSuffixValue(value: String): String = {
    val capitalizedValue = capitalize(value)
    if (capitalizedSuffixValuesCap.contains(capitalizedValue)) {
      if (streetSuffixKeysCap.contains(capitalizedValue)) {
        // The lookup uses the upper-cased word, so suffix table keys must be upper case.
        streetSuffixes(value.toUpperCase())
      } else {
        // A word that is already a suffix value is returned as written, not in the table's form.
        value
      }
    } else ""
  }

  // ------------------------------------------------------------------------ //
  // -------------------[ PARSING & CLEANING FUNCTIONS ]--------------------- //
  // ------------------------------------------------------------------------ //

  /** Normalizes whitespace and commas, strips periods, and applies some other standard cleaning techniques.
    *
    * @param address An unstandardized address
    * @return A standardized address
    */
  final private[util] def standardizeAddress(address: String): String = {
    // Order matters: spacing around parentheses, commas and periods is fixed before periods are
    // removed and whitespace collapsed, so St.Louis becomes St Louis. " US" is stripped before a
    // bare trailing US. The last step closes up " - " so 12 - 4 reaches getNumber as 12-4.
    address.replaceAll(" United States$", "")
      .replaceAll(" UNITED STATES$", "")
      .replaceAll(" US$", "")
      .replaceAll("US$", "")
      .replace("(SEC)", "")
      .replace("U.S.", "US")
      .replaceAll("\\sM L King\\s", " Martin Luther King ")
      .replaceAll("\\sMLK\\s", " Martin Luther King ")
      .replaceAll("\\sMLKING\\s", " Martin Luther King ")
      .replaceAll("\\sML KING\\s", " Martin Luther King ")
      .replaceAll("(.+)\\(", "$1 (")
      .replaceAll("\\)(.+)", ") $1")
      .replaceAll("\\((.+)\\)", "$1")
      .replaceAll("(?i)\\sAND\\s", " & ")
      .replaceAll("(?i)\\sI\\.E\\.\\s", " ")
      .replaceAll("(?i)\\sET\\sAL\\s", " ")
      .replaceAll("(?i)\\sIN\\sCARE\\sOF\\s", " ")
      .replaceAll("(?i)\\sCARE\\sOF\\s", " ")
      .replaceAll("(?i)\\sBY\\s", " ")
      .replaceAll("(?i)\\sFOR\\s", " ")
      .replaceAll("(?i)\\sALSO\\s", " ")
      .replaceAll("(?i)\\sATTENTION\\s", " ")
      .replaceAll("(?i)\\sATTN\\s", " ")
      .replaceAll("(?i)\\s#\\s(\\S)", " #$1")
      .replaceAll("(?i)P O BOX", "PO BOX")
      .replaceAll("(?i)US (\\d+)", "US Hwy $1")
      .replaceAll("(?i)(\\d+) Hwy (\\d+)", "$1 Highway $2")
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
      .replaceAll("\\s+-\\s+", "-")
  }

  /** Will compare the the input token to the streetSuffixes. If the token is a hyphenated suffix, it will return
    * a list of the two words that are in the token. For example; "Southwest-Blvd" -> List("Southwest", "Blvd").
    *
    * @param value Part of the address in question
    * @return A possibly split part of the address
    */
  final private[util] def cleanHyphenatedStreet(value: String): List[String] = {
    if (value.contains("-")) {
      val valueList = value.split("-").toList
      // Do any of the parts match a street suffix?
      val truthList = valueList.map { value =>
        // Parts are matched in upper case against suffix keys and values alike.
        streetSuffixesAll.contains(value.toUpperCase())
      }
      val newValueList = valueList.map { value =>
        // Suffix keys are replaced by their full value.
        if (streetSuffixKeys.contains(value.toUpperCase())) capitalize(streetSuffixes(value.toUpperCase()))
        else capitalize(value)
      }
      val anyAreTrue = !truthList
        .flatMap { truth =>
          if (truth) Some(true)
          else None
        }
        .isEmpty
      // A word with no suffix part, such as 12-4, is returned whole.
      if (anyAreTrue) newValueList else List(value)
    } else List(value)
  }

  /** Validator for when a string is a US state name or abbreviation.
    *
    * @param value Part of the address in question
    * @return True iff value is a valid USA state or territory name or abbreviation
    */
  final private[util] def isState(value: String): Boolean = {
    // Full names are matched after capitalize; abbreviations are compared exactly as given.
    stateAbbreviationKeys.contains(capitalize(value)) ||
      stateAbbreviationValues.contains(value)
  }

  /** There are certain examples of streets that look like P.O. Box addresses or town routes. Some zip codes don't
    * identify whether a route or suite is being used. This is an attempt to deal with that.
    *
    * @param value Part of the address in question
    * @param suiteName The name of the suite
    * @return True if suiteName is a secondary unit designator, false otherwise.
    */
  final private[util] def isPossibleSuiteNumber(value: String, suiteName: String): Boolean = {
    // Only suiteName is tested, ignoring case; value is not used. The list is rebuilt on every
    // call.
    val secondaryUnitsAllLower: List[String] = (secondaryUnits.keys.map(_.toLowerCase) ++ secondaryUnits.values.map(_.toLowerCase)).toList
    secondaryUnitsAllLower.contains(suiteName.toLowerCase)
  }

  /** Returns a reasonably capitalized address string.
    * For example: "PO Box 367 farmington MA" -> "PO Box 367 Farmington MA"
    *
    * @param value The address string
    * @return The address string with some attempt at proper capitalization
    */
  def capitalize(value: String): String = capitalize(value, isStreet = false)

  /** Returns a reasonably capitalized address string.
    *
    * Basically, capitalizes the first letter of every word except those that have digits
    * and those that are part of the stateAbbreviations table. So 2nd Sesame st. becomes 2nd Sesame St.
    *
    * @todo: this function is getting complicated refactor for sure.
    * @param value The address string
    * @param isStreet True if the value is a street name, in which case state abbreviations are not uppercased
    * @return The capitalized string
    */
  def capitalize(value: String, isStreet: Boolean): String = {

    def checkWord(word: String) = {
      // The letters after any leading digits, used to spot ordinals.
      val letters = word.replaceAll("^\\d+", "").toUpperCase()
      // Words starting with a digit are upper-cased, so 12b becomes 12B, except ordinals such as
      // 3rd.
      if (word == "us") "US"
      else if ("""^(\d)""".r.findAllIn(word).toList.nonEmpty && !capWordEndings.contains(letters)) word.toUpperCase()
      else if (reverseDirectionKeysLower.contains(word)) word.toUpperCase()
      else if (!isStreet && stateAbbreviationValues.contains(word.toUpperCase())) word.toUpperCase()
      else if (word.startsWith("mc") && word.length > 2) "Mc" + word.replace("mc", "").capitalize
      else if (word.startsWith("mac") && word.length > 3) "Mac" + word.replace("mac", "").capitalize
      else if (word.startsWith("o'") && word.length > 3) "O'" + word.replace("o'", "").capitalize
      else word.capitalize
    }

    // Split on spaces and then again on hyphenation
    val spaceWord = value.toLowerCase().split(" ").map(checkWord(_)).mkString(" ")
    // The second pass capitalizes each piece after a hyphen: "smith-jones" becomes "Smith-Jones".
    spaceWord.split("-").map(_.capitalize).mkString("-")
  }

  /** Returns true iff value is an integer or fractional number
    *
    * @param value The potential number
    * @return true iff value is an integer or fractional number
    */
  final private[util] def isNumberOrFraction(value: String): Boolean = {
    isNumber(value) || isFraction(value)
  }

  /** Returns true iff value represents a fraction
    *
    * @param value The potential fraction. An integer numerator, a forward-slash, and a denominator
    * @return true iff value represents a simple fraction
    */
  final private[util] def isFraction(value: String): Boolean = {
    value.contains("/") && {
      val values = value.split("/")
      // Exactly one slash with an integer on each side: 1/2 passes, 1/ and 1/2/3 fail.
      values.length == 2 && values.forall(isNumber(_))
    }
  }

  /** Returns true iff value represents an integer
    *
    * @param value The potential number
    * @return true iff value represents an integer
    */
  final private[util] def isNumber(value: String): Boolean = {
    // Anything toInt accepts counts, so signed values such as -5 pass and values beyond the Int
    // range fail.
    Try { value.toInt } match {
      case Success(number) => true
      case Failure(e) => false
    }
  }

  // ------------------------------------------------------------------------ //
  // ---------------------------[ CITY STATE ZIP ]--------------------------- //
  // ------------------------------------------------------------------------ //

  /** Cleans and parses an input postal code. The input may be missing leading zeros and may
    * be a 9 digit code separated by a dash.
    *
    * @param postal The postal code to be cleaned
    * @return Returns a 5 digit postal code with the proper 0 padding, the input if it is a Canadian style postal
    *         code, or an empty string otherwise
    */
  final private[util] def parsePostal(postal: String): String = postal.replace(",", "") match {
    // One to five digits, padded to five: 2134 becomes 02134.
    case postal if postal.matches("\\d?\\d?\\d?\\d?\\d") => padPostal(postal)
    // ZIP+4 with up to five and up to four digits; only the first part is kept here.
    case postal if postal.matches("\\d?\\d?\\d?\\d?\\d-\\d?\\d?\\d?\\d") => padPostal(postal.split("-").head)
    case postal if postal.matches("[a-zA-Z]\\d[a-zA-Z] \\d[a-zA-Z]\\d") => postal
    case _ => ""
  }

  // We only reach this function if we match one of the above patterns. This means that the integer
  // is 5 digits or less, so we just do the 0 padding of the data.
  final private[util] def padPostal(postal: String): String = {
    val postalValue = Try {
      postal.toInt
    }.getOrElse(-1)
    if (postalValue < 0) postal
    else "%05d".format(postalValue)
  }

  // Will take a single postal input and determine if it contains a plus 4 code
  final private[util] def parsePlus4(postal: String): String = {
    // Any number of digits is accepted around the dash, unlike in parsePostal.
    if (postal.matches("\\d+-\\d+")) padPlus4(postal.split("-").last)
    else ""
  }

  // Pads the plus 4 code with leading zeros to 4 digits, or returns the input if it is not a number.
  final private[util] def padPlus4(plus4: String): String = {
    val plus4Attempt = Try {
      plus4.toInt
    }.getOrElse(-1)
    // A value too long for an Int is returned unpadded; shorter ones are padded, so 12 becomes
    // 0012.
    if (plus4Attempt < 0) plus4
    else "%04d".format(plus4Attempt)

  }
}
