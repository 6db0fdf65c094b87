package com.vallelin.util

import com.li.util.address_us.AddressVerifierUS
import scala.collection.immutable
import com.typesafe.config.Config
import com.bizo.mighty.csv.{CSVReaderSettings, CSVReader}
import play.api.Logger
import scala.util.Try
import scala.io.Source

/**
 * Parse Postal Code, State, and Area Codes from state_data.csv file
 */
class StateData(val conf: Config, verifier: AddressVerifierUS) {
  // Example:
  // Postal Code, Maps to this set of postal codes
  // [alabama, ((36094, 36091, 36092, 36101 36111, ...), (251/334)]
  //
  private val usCaAddressMap: Map[String, (Set[String], Set[String], String, String, String)] = try {
    val path = Try(conf.getString("addressUS.stateData")).getOrElse(
      "conf/state_data.csv")

    // Relative resource names resolve against this class's package. A missing resource or a short
    // row fails here and lands in the catch below.
    val rows = CSVReader(getClass.getResourceAsStream(path))(CSVReaderSettings.Standard)
    rows.foldLeft(immutable.Map[String, (Set[String], Set[String], String, String, String)]()) {
      (_map, row) => {
        // Column 8 holds the state name and becomes the lowercased map key.
        val state = row(8).toLowerCase
        // Pad left with zeros if length less than 5
        val postalCode =
          row(1) match {
            case postal: String if postal.length < 5 =>
              // For example, "501" becomes "00501". Codes of five or more characters stay as they
              // are.
              padWithZeros(5 - postal.length) concat postal
            case postal => postal
          }
        // For example, "251/334" yields "251" and "334".
        val moreAreaCodes: Array[String] = row(13).split('/')

        // Merge the row's codes into an existing entry, keeping its abbreviation, translation and time zone
        val tuple = _map.get(state).
          map { case (postalCodes, areaCodes, stateAbbrev, frenchTranslation, timeZone) =>
            (postalCodes + postalCode, areaCodes ++ moreAreaCodes, stateAbbrev, frenchTranslation, timeZone)
          }.
          getOrElse((Set(postalCode), moreAreaCodes.toSet, row(10).toLowerCase, row(9).toLowerCase, row(14)))

        // The first row seen for a state fixes its abbreviation, translation and time zone. Later
        // rows only add codes.
        _map + (state -> tuple)
      }
    }
  } catch {
    // Any load failure leaves the map empty, so every lookup returns empty, None or false instead
    // of failing construction.
    case e: Throwable => Logger.error("Unable to load state_data.csv file", e); Map.empty
  }

  // map of [state_abbreviation, (full_state_name)]
  // Ex. [la,louisiana]
  val stateAbbrevLookUpMap = usCaAddressMap map { kv => kv._2._3 -> kv._1 }

  // map of [province_abbreviation, (full_province_name)]
  // Ex. [qc, quebec], [prince edward island, pei]
  val provinceAbbreviations = Source.fromInputStream(getClass.getResourceAsStream(conf.getString("addressCA.provinceAbbreviations"))).
    mkString.split("\n").map(_.split(",")).
    foldLeft(Map.empty[String, String])((m,a) => m ++ Map(a(0).toLowerCase -> a(1).toLowerCase, a(2).toLowerCase -> a(1).toLowerCase))

  /**
   * Logs that the state data is loading
   */
  def apply(): Unit = Logger.info("Loading state data...")

  def getVerifiedCityName(city: String, postal: Int) = verifier.getVerifiedCityName(city,postal)
  /**
   * Get the Postal Codes for a state or a CA Province
   *
   * @param stateOrProvince
   * @return
   *         a Set of 5 digit codes as strings
   */
  def getPostalCodes(stateOrProvince: String): Set[String] =
    usCaAddressMap.get(stateOrProvince.toLowerCase) map {
      _._1
    } getOrElse(stateAbbrevLookUpMap.get(stateOrProvince.toLowerCase) map {
      // The abbreviation resolves to the full name, and the recursive call then hits the first
      // lookup.
      getPostalCodes
    } getOrElse(provinceAbbreviations.get(stateOrProvince.toLowerCase) map {
      // Both province keys map to the full name, for example "qc" to "quebec".
      getPostalCodes
    } getOrElse(Set.empty)))

  /**
   * Get the Area Codes for a state or a CA Province
   *
   * @param stateOrProvince
   * @return
   *         a Set of 3 digit codes as strings
   */
  def getAreaCodes(stateOrProvince: String): Set[String] =
    usCaAddressMap.get(stateOrProvince.toLowerCase) map {
      _._2
    } getOrElse(stateAbbrevLookUpMap.get(stateOrProvince.toLowerCase) map {
      getAreaCodes
    } getOrElse(provinceAbbreviations.get(stateOrProvince.toLowerCase) map {
      getAreaCodes
    } getOrElse(Set.empty)))

  /**
   * Get the CA Province or US State abbreviation
   *
   * @param stateOrProvince
   * @return
   *         Abbreviation string
   */
  def getStateAbbreviation(stateOrProvince: String): Option[String] =
    // Only full names are looked up here, so an abbreviation yields None.
    usCaAddressMap.get(stateOrProvince.toLowerCase) map {
      _._3
    }

  /**
   * Check if a state or province is a valid CA Province or US State
   * @param stateOrProvince
   * @return
   *         True if a state or provice, False otherwise
   */
  def isValidState(stateOrProvince: String): Boolean =
    (usCaAddressMap.contains(stateOrProvince.toLowerCase) ||
      stateAbbrevLookUpMap.contains(stateOrProvince.toLowerCase))

  /**
   * Check if a state or province is a US State
   * @param stateOrProvince
   * @return
   *         True if USA state, False otherwise
   */
  def usa_?(stateOrProvince: String): Boolean =
    stateOrProvince match {
      // An empty name counts as US.
      case s: String if s.isEmpty => true
      case _ =>
        getPostalCodes(stateOrProvince).headOption match {
          // The state counts as US when its first postal code in set order has exactly five
          // characters.
          case Some(code) => code.length == 5
          case _ => false
        }
    }

  private def padWithZeros(pad: Int): String = List.fill(pad)("0").mkString

}
