/*
 * Checks the US and Canadian address parsers, the phonetic city verifier, StateData and the USPS
 * abbreviation table, all built from the config ConfigFactory.load returns. Each test compares
 * parsed case classes field by field, so the expected values record how words are normalised.
 * Spelled-out directions and unit kinds become abbreviations, state and province names become
 * two-letter codes, and a ZIP+4 splits into its two parts.
 */
package com.li.util.address_us

import com.li.util.address_ca.{ AddressCA, AddressParserCA, StreetCA }
import com.typesafe.config.ConfigFactory
import com.vallelin.util.{ StateData, USPSPostalAbbreviation }
import org.junit.Assert._
import org.junit.Test

class AddressTest {
  implicit val conf = ConfigFactory.load()
  private val us = AddressParserUS(conf)
  private val ca = AddressParserCA(conf)
  /**
   * Lazy, so only the tests that use the verifier pay for building it.
   */
  private lazy val verifier = AddressVerifierUS()(conf)

  @Test def parsesAMessyUSAddress(): Unit = {
    // "north" becomes the direction N, "apartment" the unit Apt, "street" the suffix St, Illinois
    // becomes IL, and the +4 part of the ZIP lands in the Address field before the street.
    assertEquals(Address(Some("Springfield"), Some("1234"),
      Street(Some("Main"), None, Some("N"), Some("123"), None, Some("Apt"), Some("4B"), Some("St"), None), Some("IL"), Some("62704")),
      us.parseAddress("123  north main street apartment 4b,  Springfield, Illinois 62704-1234"))
    assertEquals(Street(Some("3rd"), None, Some("W"), Some("55"), None, Some("Ste"), Some("200"), Some("St"), None),
      us.parseAddressLine("55 west 3rd street suite 200"))
    // Suite followed by a street suffix is kept as the street name instead of being read as a unit
    // kind.
    assertEquals(Address(Some("Key West"), None, Street(Some("Suite"), None, Some("S"), Some("100"), None, None, None, Some("St"), None), Some("FL"), Some("33040")),
      us.parseAddress("100 S Suite St, Key West, FL 33040"))
    // "and" joins two streets: the number is looked for after the &
    assertEquals(Street(Some("Oak"), suffix = Some("Ave")), us.parseAddressLine("100 Main St and Oak Ave"))
    // a last word Box is no PO box to read a number after
    assertEquals(Street(Some("Main Street Box")), us.parseAddressLine("Main Street Box"))
  }

  @Test def abbreviatesStatesCleansPhonesAndNamesCountries(): Unit = {
    assertEquals(Some("NY"), us.abbreviateState("new york"))
    assertEquals(Some("NY"), us.abbreviateState("ny"))
    assertEquals(None, us.abbreviateState("Narnia"))
    // The US cleaner drops the leading +1 and all punctuation, leaving the ten digits as a Long;
    // the Canadian cleaner below keeps the leading 1 instead.
    assertEquals(Some(5125550100L), us.cleanPhoneNumber(Some("+1 (512) 555-0100")))
    assertEquals(None, us.cleanPhoneNumber(None))
    assertEquals(Some("(512) 555-0100"), us.filterCountryCode(Some("+1 (512) 555-0100")))
    assertEquals(Some("US"), us.getCountryCode(Some("united states")))
    assertEquals(Some("CA"), us.getCountryCode(Some("ca")))
    // An unknown country comes back upper-cased instead of as None.
    assertEquals(Some("NARNIA"), us.getCountryCode(Some("Narnia")))
    // Each word starts upper case, an ordinal keeps its suffix lower case, Mc and a hyphen each
    // start a new capital, and ny comes out as NY.
    assertEquals("2nd Sesame St. McDonald-Smith NY", us.capitalize("2nd sesame st. mcdonald-smith ny"))
  }

  @Test def parsesEnglishAndFrenchCanadianAddresses(): Unit = {
    assertEquals(AddressCA(Some("Toronto"), StreetCA(Some("Queen"), None, Some("100"), Some("W"), Some("Suite"), Some("200"), Some("St"), false),
      Some("ON"), Some("M5H 2N2")), ca.parseAddress("100 Queen Street West Suite 200, Toronto, Ontario M5H 2N2"))
    // In French input, rue becomes the suffix Rue, Est the direction E and Québec the code QC, and
    // the last StreetCA field is true.
    assertEquals(AddressCA(Some("Montréal"), StreetCA(Some("Notre-Dame"), None, Some("275"), Some("E"), None, None, Some("Rue"), true),
      Some("QC"), Some("H2Y 1C6")), ca.parseAddress("275 rue Notre-Dame Est, Montréal, Québec H2Y 1C6"))
    assertEquals(StreetCA(Some("René-Lévesque"), None, Some("1200"), Some("O"), Some("Bureau"), Some("300"), Some("Boul"), true),
      ca.parseAddressLine("1200 boulevard René-Lévesque Ouest bureau 300"))
    // A PO box puts "PO BOX" in the name field and the box number in the number field.
    assertEquals(AddressCA(Some("Yellowknife"), StreetCA(Some("PO BOX"), None, Some("1234")), Some("NT"), Some("X1A 2P4")),
      ca.parseAddress("PO Box 1234, Yellowknife NT X1A 2P4"))
    // a dropped "The" leaves its neighbours apart, and "and" joins two streets
    assertEquals(StreetCA(Some("Queensway"), None, Some("100")), ca.parseAddressLine("100 The Queensway"))
    assertEquals(StreetCA(Some("Yonge"), suffix = Some("St")), ca.parseAddressLine("Queen St and Yonge St"))
    assertEquals(Some("QC"), ca.abbreviateProvince("Québec"))
    assertEquals(Some("ON"), ca.abbreviateProvince("on"))
    assertEquals(Some(15145550199L), ca.cleanPhoneNumber(Some("1-514-555-0199")))
    assertEquals(Some("514 555 0199"), ca.filterCountryCode(Some("+1 514 555 0199")))
  }

  @Test def verifiesCityNamesPhoneticallyByPostalCode(): Unit = {
    // For postal code 10001 the misspelled "manhatan" still resolves to New York.
    assertEquals("New York", verifier.getVerifiedCityName("manhatan", 10001))
    // A name that matches the postal code but is not the main one comes back as the alternate,
    // beside the main name.
    assertEquals(("New York", Some("Manhattan")), verifier.getVerifiedAndAlternateCityName("Manhattan", 10001))
    assertEquals(("New York", None), verifier.getVerifiedAndAlternateCityName("new york", 10001))
    // A city that does not belong to the postal code is not replaced; it comes back capitalised.
    assertEquals("Boston", verifier.getVerifiedCityName("boston", 10001))
    // The period and the trailing comma are stripped from the name before it is matched and
    // returned.
    assertEquals("St Louis", verifier.getVerifiedCityName("st. louis,", 63101))
  }

  @Test def looksUpStateData(): Unit = {
    val states = new StateData(conf, verifier)
    assertEquals(Set("10001"), states.getPostalCodes("New York"))
    assertEquals(Set("02138"), states.getPostalCodes("MA"))
    assertEquals(Set("H2Y 1C6"), states.getPostalCodes("Québec"))
    assertEquals(Set("334", "251"), states.getAreaCodes("al"))
    assertEquals(Set.empty, states.getAreaCodes("Narnia"))
    // Only full names are accepted, and the code comes back in lower case; an abbreviation given
    // as input yields None.
    assertEquals(Some("la"), states.getStateAbbreviation("Louisiana"))
    assertEquals(None, states.getStateAbbreviation("LA"))
    assertTrue(states.isValidState("tx"))
    assertFalse(states.isValidState("Narnia"))
    // Canadian provinces and territories count as valid states too, whether given by name or by
    // code.
    assertTrue(Seq("Florida", "WA", "Wyoming", "Alberta", "NU").forall(states.isValidState))
    assertEquals(Set("32301"), states.getPostalCodes("Florida"))
    assertTrue(states.usa_?("Texas"))
    assertFalse(states.usa_?("Quebec"))
    assertEquals("New York", states.getVerifiedCityName("new york city", 10001))
  }

  @Test def readsTheUSPSAbbreviations(): Unit = {
    assertEquals(Some("street"), USPSPostalAbbreviation().get("st"))
    val street = USPSPostalAbbreviation.regexTests("street")
    // The match takes in the space before St and its period, so the replacement " street" leaves
    // one space.
    assertEquals("Main street", street.replaceAllIn("Main St.", " street"))
    // St at the start of a longer word is not matched.
    assertTrue(street.findFirstIn("Stanley Ave").isEmpty)
  }
}
