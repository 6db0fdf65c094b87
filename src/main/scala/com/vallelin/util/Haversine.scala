package com.vallelin.util

import scala.math._

object Haversine {
  /**
   * Haversine formula: Compute distance between two lat/long points, in meters
   */
  def apply(latx: Double, longx: Double, laty: Double, longy: Double): Long = {
    // Mean radius, so results are approximate; one degree of latitude is about 111 km.
    val R = 6371  //earth mean radius in km
    val dLat = (latx - laty).toRadians
    val dLon = (longx - longy).toRadians
    val latRadiansX = toRadians(latx)
    val latRadiansY = toRadians(laty)

    val a = sin(dLat/2) * sin(dLat/2) +
      sin(dLon/2) * sin(dLon/2) * cos(latRadiansX) * cos(latRadiansY)
    val c = 2 * atan2(sqrt(a), sqrt(1-a))
    val d = R * c  //distance in km

    // Kilometres times 1000, rounded to the nearest whole metre.
    round(d * 1000)
  }

}
