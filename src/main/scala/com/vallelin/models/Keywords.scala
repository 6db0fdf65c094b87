/*
 * A mixin of string constants for address, contact, location and locale field keys, so every class
 * extending it uses the same keys.
 */
package com.vallelin.models

trait Keywords {
  val STREET = "street"
  val STREET2 = "street2"
  val CITY = "city"
  val STATE = "state"
  val PROVINCE = "province"
  val POSTAL = "postal"
  val COUNTRY = "country"
  val PHONE = "phone"
  val EMAIL = "email"
  val HOURS_OF_OPERATION = "hoop"
  val PHOTOS = "photos"
  val LANGUAGE = "language"
  val LAT = "lat"
  val LONG = "long"
  val LAT_LONG = "lat_lng"
  val LOCALE = "locale"
  val DEFAULT = "value"
  val ID = "id"
}
