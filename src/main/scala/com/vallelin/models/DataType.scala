/*
 * Names the string codes for field data types, and list gathers most of them in a fixed order.
 */
package com.vallelin.models

object DataType {
  val CHECK_BOXES = "check_boxes"
  val CITY = "city"
  val COUNTRY = "country"
  val DROP_DOWN = "drop_down"
  val EMAIL = "email"
  val GEOCODE = "lat_lng"
  val GEOCODE_ACCURACY = "geocode_accuracy"
  val GOOGLE_HOURS = "hours"
  val ID = "id"
  val IMAGE = "image"
  val LATITUDE = "latitude"
  val LONGITUDE = "longitude"
  val METADATA = "metaData"
  val NUMBER = "number"
  val PHONE = "phone"
  val POSTAL = "postal"
  val RADIO_BUTTON = "radio_button"
  val STATE = "state"
  val STREET = "street"
  val STREET2 = "street2"
  val TEXT = "text"
  val URL = "url"
  val VIDEO = "video"

  /**
   * Leaves out GEOCODE, GEOCODE_ACCURACY and METADATA; being a def, it builds a new list on every
   * call.
   */
  def list = List(
    ID, STREET, STREET2, CITY, STATE, POSTAL, COUNTRY, LATITUDE, LONGITUDE, PHONE,
    EMAIL, GOOGLE_HOURS, VIDEO, URL, IMAGE, CHECK_BOXES, RADIO_BUTTON, DROP_DOWN,
    NUMBER, TEXT
  )
}
