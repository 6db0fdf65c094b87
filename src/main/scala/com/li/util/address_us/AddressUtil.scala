/*
 * Normalizes parts of US street addresses for comparison and holds no state. parsePrimaryNumber
 * splits a leading house number from the text that follows it. getFuzzyMatch turns a street name
 * into a Metaphone key; when the name contains a digit, getOrdinalName first spells a numeric
 * ordinal such as "32nd" out as words. strip is the shared trimming step used before numbers are
 * parsed.
 */
package com.li.util.address_us

import akka.event.slf4j.SLF4JLogging
import com.rockymadden.stringmetric.phonetic._

case object AddressUtil extends SLF4JLogging {

  // 101 a main st, unit 2
  // 12-14 w 32nd
  // first numeric and segment
  // 301 5th avenue
  // first is numeric parse until non numeric
  // 101 a north main
  // potential apartment 10
  def parsePrimaryNumber(potentialNumber: String): (Int, String) = {
    try {
      // Empty input yields (-1, ""). Input that parses as a whole Int after strip yields (n, ""),
      // so " 301 " gives (301, "").
      if ("".equals(potentialNumber))
        (-1, "")
      else
        (strip(potentialNumber).toInt, "")
    } catch {
      case e: NumberFormatException => {
        // Leading digits are split off. "101 a" gives (101, "a"), and "12-14 w 32nd" gives (12,
        // "-14 w 32nd"). Digits too long for an Int throw again from this branch. Input not
        // starting with a digit is returned unstripped with -1.
        if (strip(potentialNumber).headOption.exists(_.isDigit)) {
          var number = strip(potentialNumber).replaceAll("(\\d+)\\D*.*", "$1").trim.toInt
          var segment = strip(potentialNumber).replaceAll("\\d+(\\D*.*)", "$1").trim
          (number, segment)
        } else
          (-1, potentialNumber)
      }
    }
  }

  //street
  def getFuzzyMatch(value: String): String = {
    // If Metaphone yields None, the raw value is returned, not the ordinal words.
    if (value exists (_.isDigit))
      MetaphoneAlgorithm.compute(getOrdinalName(value)).getOrElse(value)
    else
      MetaphoneAlgorithm.compute(value).getOrElse(value)
  }

  def getOrdinalName(value: String): String = {

    def convertOnes(value: Int): String = {
      value match {
        case 0 => "eth"
        case 1 => "first"
        case 2 => "second"
        case 3 => "third"
        case 4 => "fourth"
        case 5 => "fifth"
        case 6 => "sixth"
        case 7 => "seventh"
        case 8 => "eighth"
        case 9 => "ninth"
      }
    }

    def convertTens(value: Int): String = {
      value match {
        case 0 => "null"
        case 1 => "oneth"
        case 2 => "twenty"
        case 3 => "thirty"
        case 4 => "forty"
        case 5 => "fifty"
        case 6 => "sixty"
        case 7 => "seventy"
        case 8 => "eighty"
        case 9 => "ninety"
      }
    }

    def convertHundreds(value: Int): String = {
      value match {
        case 0 => "null"
        case 1 => "one hundred"
        case 2 => "two hundred"
        case 3 => "three hundred"
        case 4 => "four hundred"
        case 5 => "five hundred"
        case 6 => "six hundred"
        case 7 => "seven hundred"
        case 8 => "eight hundred"
        case 9 => "nine hundred"
      }
    }

    def convertThousands(value: Int): String = {
      value match {
        case 0 => "thousand"
        case 1 => "one thousand"
        case 2 => "two thousand"
        case 3 => "three thousand"
        case 4 => "four thousand"
        case 5 => "five thousand"
        case 6 => "six thousand"
        case 7 => "seven thousand"
        case 8 => "eight thousand"
        case 9 => "nine thousand"
      }
    }

    def convertTenThousands(value: Int): String = {
      value match {
        case 0 => "null"
        case 1 => "ten"
        case 2 => "twenty"
        case 3 => "thirty"
        case 4 => "forty"
        case 5 => "fifty"
        case 6 => "sixty"
        case 7 => "seventy"
        case 8 => "eighty"
        case 9 => "ninety"
      }
    }

    // Lowercases the value and drops st/nd/rd/th after a digit, so "32nd" becomes "32". Text such
    // as "main" or "12a" then fails toInt and is returned in this lowercased form.
    val strippedValue = value.toLowerCase.replaceAll("(?i)(\\d)st", "$1").replaceAll("(?i)(\\d)nd", "$1").replaceAll("(?i)(\\d)rd", "$1").replaceAll("(?i)(\\d)th", "$1")

    try {
      val number = strippedValue.toInt
      // A negative number has no matching case in convertOnes, so the Throwable branch below logs
      // it and returns the stripped text.
      if (number.toInt < 10) {
        convertOnes(number)
      } else {
        // Only the five lowest digits are used, because of % 100000. For 32 the words are "null
        // thousand null thirty second", which become "thirty second". For 10000 they are "ten
        // thousand null null eth", which become "ten thousandth".
        val tenThousands = convertTenThousands((number.toInt % 100000) / 10000)
        val thousands = convertThousands((number.toInt % 10000) / 1000)
        val hundreds = convertHundreds((number.toInt % 1000) / 100)
        val tens = convertTens((number.toInt % 100) / 10)
        val ones = convertOnes((number.toInt % 100) % 10)
        // join the digit words, then drop the "null" placeholders and fix up teens and "-ieth" endings
        s"$tenThousands $thousands $hundreds $tens $ones".replace("null thousand", "").replace("null ", "").replace("ten one thousand", "eleven thousand").replace("ten two thousand", "twelve thousand").replace("ten three thousand", "thirteen thousand").replace("ten four thousand", "fourteen thousand").replace("ten five thousand", "fifteen thousand").replace("ten six thousand", "sixteen thousand").replace("ten seven thousand", "seventeen thousand").replace("ten eight thousand", "eighteen thousand").replace("ten nine thousand", "nineteen thousand").replace("oneth eth", "tenth").replace("oneth first", "eleventh").replace("oneth second", "twelfth").replace("oneth third", "thirteenth").replace("oneth fourth", "fourteenth").replace("oneth fifth", "fifteenth").replace("oneth sixth", "sixteenth").replace("oneth seventh", "seventeenth").replace("oneth eighth", "eighteenth").replace("oneth ninth", "nineteenth").replace("hundred eth", "hundredth").replace("thousand eth", "thousandth").replace("y eth", "ieth").trim
      }
    } catch {
      case ex: NumberFormatException => {
        strippedValue
      }
      case unknown: Throwable => {
        log.warn(s"Unexpected error while parsing ordinal street name in address: $value")
        strippedValue
      }
    }
  }

  /**
   * Replaces each backslash-t character pair with a space, then trims the ends.
   */
  def strip(value: String): String = {
    value.replace("\\t", " ").trim
  }

}
