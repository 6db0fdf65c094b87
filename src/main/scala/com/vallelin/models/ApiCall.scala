/*
 * Names the external sources as string keys and groups them into per-region lists, alongside a
 * trait that turns an input of type A into a Play WS request.
 */
package com.vallelin.models

import play.api.libs.ws.WSRequest

/**
 * Applying an ApiCall to an input yields a WSRequest; the trait adds no members beyond the
 * function type.
 */
trait ApiCall[A] extends (A => WSRequest) {}

object ApiCall {

  val APPLE: java.lang.String = "apple"
  val BING: java.lang.String = "bing"
  val GOOGLE: java.lang.String = "google"
  val GOOGLE_MY_BUSINESS = "googlemybusiness"
  val LOCAL: java.lang.String = "local"
  val FOURSQUARE: java.lang.String = "foursquare"
  val FACTUAL: java.lang.String = "factual"
  val YELP: java.lang.String = "yelp"
  val FACEBOOK: java.lang.String = "facebook"
  val YAHOO: java.lang.String = "yahoolocal"
  val YELLOWPAGES: java.lang.String = "yellowpages"
  val YELLOWPAGES_CA: java.lang.String = "yellowpagesca"
  val WORK_BENCH: java.lang.String = "workbench"
  val NOT_FOUND: java.lang.String = "notFound"

  val SEARCH_BRAND: java.lang.String = "brand"
  val SEARCH_LOCATION: java.lang.String = "location"

  /**
   * The US and CA lists differ only in their Yellow Pages key, and the all-stores list holds both;
   * LOCAL, WORK_BENCH and NOT_FOUND appear in none of the lists.
   */
  val apisStoreAll = List(APPLE, BING,
    GOOGLE, FOURSQUARE, FACEBOOK, FACTUAL, YELLOWPAGES, YELLOWPAGES_CA, YELP, YAHOO, GOOGLE_MY_BUSINESS)
  val apisStoreUS = List(APPLE, BING,
    GOOGLE, FOURSQUARE, FACEBOOK, FACTUAL, YELLOWPAGES, YELP, YAHOO, GOOGLE_MY_BUSINESS)
  val apisStoreCA = List(APPLE, BING,
    GOOGLE, FOURSQUARE, FACEBOOK, FACTUAL, YELLOWPAGES_CA, YELP, YAHOO, GOOGLE_MY_BUSINESS)
}
