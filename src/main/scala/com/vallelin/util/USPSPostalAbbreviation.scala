/*
 * Builds a lowercased map from the second CSV column to the first. It reads the CSV from the Play
 * application's resources, or from the classpath if that fails, and skips the header row.
 */
package com.vallelin.util

import java.io.InputStream

import com.bizo.mighty.csv.{CSVReader, CSVReaderSettings}
import play.api.Play

import scala.util.{Failure, Success, Try}

object USPSPostalAbbreviation {

  val postalAbbrevMap: Map[String, String] = {
    val stream: InputStream = Try(Play.current.resourceAsStream("usps_abbreviations.csv").get) match {
      case Success(s) => s
      case Failure(e) =>
        // fall back to loading the file from the classpath
        getClass.getResourceAsStream("/usps_abbreviations.csv")
    }
    val rows = CSVReader(stream)(CSVReaderSettings.Standard)
    rows.toList.tail.map { row =>
      row(1).toLowerCase -> row(0).toLowerCase
    }.toMap
  }

  val regexTests = postalAbbrevMap map { d =>
    // Matches the key, with an optional period, after whitespace and before whitespace or at the
    // end, ignoring case.
    d._2 -> new scala.util.matching.Regex(s"(?i)[\\s]+${d._1}\\.?+[\\s]|[\\s]${d._1}\\.?$$")
  }

  def apply(): Map[String, String] = postalAbbrevMap
}
