/*
 * Parses compact yyyyMMdd date strings into Joda DateTime values, turning every parse failure into
 * an IllegalArgumentException.
 */
package com.vallelin.util

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.{Failure, Success, Try}

object ApiDateTimeFormatter {

  /**
   * parse the date string
   */
  def apply(dateString: String): DateTime = {

    Try(DateTime.parse(dateString, DateTimeFormat.forPattern("yyyyMMdd"))) match {
      case Success(date) => date
      // The cause e is not attached, so callers see only this message.
      case Failure(e) => throw new IllegalArgumentException("Invalid date format exception. Please use 'yyyyMMdd")
    }
  }
}
