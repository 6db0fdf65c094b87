package com.vallelin.models

import play.api.libs.json.{JsNumber, JsString, JsValue, Json}

trait HoopType {
  def js: JsValue
}

/**
 *
 * @param hour 1, ..., 12
 * @param minute 0, .., 59
 * @param ampm am or pm
 */
case class Hour(hour: String, minute: String, ampm: String)

case class Minutes(minute: String) extends HoopType {
  def js = {
    JsString(minute)
  }
}

/**
 * All assume AM/PM
 */
case class Hours(value: Int) extends HoopType {
  /**
   * Maps a 0-23 hour onto the 12-hour clock: 0 gives 12, 15 gives 3, 12 stays 12.
   */
  def amPm: Int = {
    value match {
      case v: Int if v > 12 =>
        value - 12
      case 0 =>
        12
      case _ =>
        value
    }
  }

  def getMeridiem: String =
    if (value >= 12) "PM" else "AM"

  /**
   * This assumes the instance is AM/PM
   */
  def military = {
    value match {
      case 12 =>
        0
      case _ =>
        value + 12
    }
  }

  /**
   * Same mapping as amPm, sent as a string: 0 gives "12".
   */
  override def js: JsValue = {
    JsString(value match {
      case v if v > 12 =>
        (v - 12).toString
      case 0 =>
        "12"
      case _ =>
        value.toString
    })
  }
}

case class Day(value: Int) extends HoopType {

  /**
   * Only 1 (Sunday) to 7 (Saturday) match; any other value throws a MatchError.
   */
  def fullName: String = value match {
    case 1 => "Sunday"
    case 2 => "Monday"
    case 3 => "Tuesday"
    case 4 => "Wednesday"
    case 5 => "Thursday"
    case 6 => "Friday"
    case 7 => "Saturday"
  }

  /**
   *
   * @return A tuple of both 3 and 2 character representations of a day. For example, Sunday would return ("Sun", "Su")
   */
  def abbreviation: (String, String) = value match {
    case 1 => ("Sun", "Su")
    case 2 => ("Mon", "Mo")
    case 3 => ("Tue", "Tu")
    case 4 => ("Wed", "We")
    case 5 => ("Thu", "Th")
    case 6 => ("Fri", "Fr")
    case 7 => ("Sat", "Sa")
  }

  override def js: JsValue = JsNumber(value)
}

object HourFormat {
  val AM_PM = "am_pm"
  val TWENTY_FOUR = "24"
}

// TODO: add validation to account for AM/PM and require value NOT be null if it's a 12 hour time system
case class Time(hour: Hours, minute: Minutes, amPmMarker: Option[String] = None) extends HoopType {
  /**
   * @deprecated Do NOT use
   */
  def toHour: Hour = Hour(hour.value.toString, minute.minute, amPmMarker.getOrElse(""))

  def toString(format: String): String = format match {
    case HourFormat.AM_PM =>
      // A stored marker wins over the one derived from the hour, so Hours(15), Minutes("05") with
      // no marker gives "3:05:PM".
      amPmMarker
        .map(amPm => s"${hour.amPm}:${minute.minute}:$amPm")
        .getOrElse(s"${hour.amPm}:${minute.minute}:${hour.getMeridiem}")
    case HourFormat.TWENTY_FOUR =>
      throw new UnsupportedOperationException("converting to 24 hour format is not supported.")
    case _ =>
      throw new IllegalArgumentException("Must use AM/PM format.")
  }

  /**
   * The marker is not serialized.
   */
  override def js: JsValue = Json.obj(
    "hour" -> hour.js,
    "minute" -> minute.js
  )
}

// TODO: add validation to account for AM/PM and require value NOT be null if it's a 12 hour time system
case class WorkDay(day: Day, open: Time = Time(Hours(0), Minutes("")), close: Time = Time(Hours(0), Minutes(""))) extends HoopType {
  /**
   * Every work day is sent as open with its time set.
   */
  override def js: JsValue = Json.obj(
    "day" -> day.js,
    "open" -> open.js,
    "close" -> close.js,
    "closed" -> false,
    "timeSet" -> true
  )

  /**
   * @deprecated do NOT use!
   */
  def toString(format: String = HourFormat.AM_PM): String =
    format match {
      case HourFormat.AM_PM =>
        s"${day.value}:${open.toString(format)}:${close.toString(format)}"
      case HourFormat.TWENTY_FOUR =>
        // This case always throws, since Time.toString rejects this format.
        s"${day.value}:${open.toString(HourFormat.TWENTY_FOUR)}"
      case _ =>
        throw new UnsupportedOperationException(s"The format $format is not supported.")
    }
}

case class Week(workDays: List[Seq[WorkDay]])
