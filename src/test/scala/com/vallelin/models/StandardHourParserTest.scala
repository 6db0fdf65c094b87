/*
 * Checks StandardHourParser, which reads comma-separated entries of the form day:hour:minute for
 * opening and closing times, each with an optional AM/PM marker. It also validates and
 * pretty-prints those strings, and groups parsed entries into a week of WorkDays that serialise to
 * JSON.
 */
package com.vallelin.models

import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

import scala.util.Try

class StandardHourParserTest {

  @Test def parsesAmPmAnd24HourFormsOrderedByDay(): Unit = {
    // Entries come back sorted by day, a space after a comma is allowed, and the am/pm marker
    // keeps its case.
    val days = StandardHourParser.parseHours("3:9:00:AM:5:30:PM, 2:10:15:am:2:00:pm")
    assertEquals(List(2, 3), days.map(_.day.value).toList)
    assertEquals(WorkDay(Day(2), Time(Hours(10), Minutes("15"), Some("am")), Time(Hours(2), Minutes("00"), Some("pm"))), days.head)
    assertEquals(List(WorkDay(Day(1), Time(Hours(8), Minutes("00")), Time(Hours(17), Minutes("05")))),
      StandardHourParser.parseHours("1:08:00:17:05").toList)
  }

  @Test def anInvalidStringFailsAndValidateTellsIt(): Unit = {
    assertTrue(Try(StandardHourParser.parseHours("Mon 9-5")).failed.get.isInstanceOf[IllegalArgumentException])
    // A day of 8 fails to parse, and hours of 25 or 26 make validate return false.
    assertTrue(Try(StandardHourParser.parseHours("8:9:00:AM:5:00:PM")).isFailure)
    assertFalse(StandardHourParser.validate("1:25:00:26:00"))
    assertTrue(StandardHourParser.validate("1:08:00:17:05,2:08:00:17:05"))
  }

  @Test def printsPrettyBuildsAWeekAndWritesJson(): Unit = {
    // 17:05 becomes 5:05:PM, 12:00 becomes 12:00:PM and 00:30 becomes 12:30:AM; output is sorted
    // by day with no spaces.
    assertEquals("1:8:00:AM:5:05:PM,2:12:00:PM:12:30:AM", StandardHourParser.pretty("2:12:00:00:30, 1:08:00:17:05"))
    // Pretty-printing to the 24-hour format is not supported.
    assertTrue(Try(StandardHourParser.pretty("1:08:00:17:05", HourFormat.TWENTY_FOUR)).failed.get.isInstanceOf[UnsupportedOperationException])
    val week = StandardHourParser.createWeek(StandardHourParser.parseHours("7:9:00:AM:1:00:PM,7:2:00:PM:6:00:PM,1:8:00:AM:5:05:PM"))
    // Day 1 holds one entry and day 7 two, with days 2 to 6 empty.
    assertEquals(List(1, 0, 0, 0, 0, 0, 2), week.workDays.map(_.size))
    assertEquals(Json.obj("day" -> 1, "open" -> Json.obj("hour" -> "8", "minute" -> "00"), "close" -> Json.obj("hour" -> "5", "minute" -> "05"),
      "closed" -> false, "timeSet" -> true), week.workDays.head.head.js)
    assertEquals(("Sat", "Sa"), Day(7).abbreviation)
    // Hour 0 shows as 12 on the AM/PM clock, and hour 12 gives 0 from military.
    assertEquals(12, Hours(0).amPm)
    assertEquals(0, Hours(12).military)
  }
}
