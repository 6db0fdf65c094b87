package com.vallelin.models

import java.util.regex.Pattern

object StandardHourParser {

  // matches day - hh:mm:AM/PM - hh:mm:AM/PM
  private val hourAmPmFormat = """^(([1-7]):(1[012]|[0]?[1-9]):([0-5][0-9]):(?i)(am|pm):(1[012]|[0]?[1-9]):([0-5][0-9]):(?i)(am|pm))$""".r

  // matches string that contains one or more days and open/close times of format: day - hh:mm:AM/PM - hh:mm:AM/PM
  private val hourAmPmFormatValidate = """^(([1-7](:(1[012]|[0]?[1-9]):[0-5][0-9]:(?i)(am|pm)){2})(,\s*)*)+$""".r

  // matches string that contains one or more days and open/close times of format: day - hh:mm - hh:mm
  private val hour24FormatValidate = """^(([1-7](:([01]?[0-9]|2[0-3]):([0-5][0-9])){2})(,\s*)*)+$""".r

  // matches day - hh:mm - hh:mm
  private val hour24Format = """^(([1-7]):([01]?[0-9]|2[0-3]):([0-5][0-9]):([01]?[0-9]|2[0-3]):([0-5][0-9]))$""".r

  object WorkDayOrdering extends Ordering[WorkDay] {
    def compare(a:WorkDay, b:WorkDay) = a.day.value compare b.day.value
  }

  /**
   * Parses a string that represents standard opening hours and returns them as an Array[WorkDay]
   * The workdays are ordered by weekday.
   * @param hours standard hours as a string
   * @return An array of WorkDays, ordered by weekday ascending
   */
  def parseHours(hours: String): Array[WorkDay] = {
    // Each validate regex must match the whole string. Only the AM/PM form contains am/pm, so at
    // most one case can apply.
    val days = hours match {
      case hourAmPmFormatValidate(_*) => parseAmPmHours(hours)
      case hour24FormatValidate(_*) => parse24Hours(hours)
      case _ => throw new IllegalArgumentException("Invalid standard hours")
    }
    // sortWith is stable, so several entries for the same day keep their input order.
    days.sortWith(_.day.value < _.day.value)
  }

  /**
   * Pretty print a string of standard hours in a given standard format
   * @param hours standard hours as a string
   * @param format a standard format as a string
   * @return a string containing the standard hours converted to the chosen format
   */
  def pretty(hours: String, format: String = HourFormat.AM_PM): String = {
    def writeWorkDays(days: List[WorkDay], format: String): List[String] = days match {
      case Nil => List.empty
      case head :: tail => head.toString(format) :: writeWorkDays(tail, format)
    }

    format match {
      // Input in either format is parsed and then printed in the AM/PM form.
      case HourFormat.AM_PM => writeWorkDays(parseHours(hours).toList, format).mkString(",")
      // Only the AM/PM output format is supported; any other value throws, even for valid hours.
      case _ => throw new UnsupportedOperationException(s"Format $format is not supported.")
    }
  }

  def validate(hours: String): Boolean = {
    val hourAmPmPattern = Pattern.compile(hourAmPmFormatValidate.regex)
    val hour24Pattern = Pattern.compile(hour24FormatValidate.regex)

    // Uses the same regexes as parseHours, so a true result means parseHours will not throw.
    hourAmPmPattern.matcher(hours).matches() || hour24Pattern.matcher(hours).matches()
  }
  /**
   * Groups a sequence of WorkDays into the 7 days of the week as required by Week
   * @param workDays the work days to group
   * @return a Week object containing days
   */
  def createWeek(workDays: Seq[WorkDay]): Week = {
    // Index i holds the entries for day i+1, so day 1 goes to index 0. Days outside 1-7 are
    // dropped.
    val workWeek: List[Seq[WorkDay]] = List.tabulate(7)(i => {
      workDays.collect {
        case workDay if workDay.day.value == i+1 => workDay
      }
    })
    Week(workWeek)
  }

  private def parseAmPmHours(hours: String): Array[WorkDay] = {
    // validation allows whitespace after each comma
    val splitHours = hours.split(",\\s*")
    // Repeated commas pass validation, and the empty pieces they leave match nothing, so flatMap
    // skips them.
    val workDays = splitHours.flatMap(h => {
      hourAmPmFormat.findAllMatchIn(h).toSeq.map { m =>
        val day = Day(m.group(2).toInt)

        val openHour = Hours(m.group(3).toInt)
        // Minutes are kept as the matched text, so "05" keeps its leading zero.
        val openMinutes = Minutes(m.group(4))
        val openAmPmMarker = Option(m.group(5))
        val openTime = Time(openHour, openMinutes, openAmPmMarker)

        val closedHour = Hours(m.group(6).toInt)
        val closedMinutes = Minutes(m.group(7))
        val closedAmPmMarker = Option(m.group(8))
        val closeTime = Time(closedHour, closedMinutes, closedAmPmMarker)
        WorkDay(day, openTime, closeTime)
      }
    })
    workDays
  }

  private def parse24Hours(hours: String): Array[WorkDay] = {
    // validation allows whitespace after each comma
    val splitHours = hours.split(",\\s*")
    val workDays = splitHours.flatMap(h => {
      hour24Format.findAllMatchIn(h).toSeq.map { m =>
        val day = Day(m.group(2).toInt)

        val openHour = Hours(m.group(3).toInt)
        val openMinutes = Minutes(m.group(4))
        // No AM/PM marker is given here, unlike the AM/PM parser.
        val openTime = Time(openHour, openMinutes)

        val closedHour = Hours(m.group(5).toInt)
        val closedMinutes = Minutes(m.group(6))
        val closeTime = Time(closedHour, closedMinutes)
        WorkDay(day, openTime, closeTime)
      }
    })
    workDays
  }
}
