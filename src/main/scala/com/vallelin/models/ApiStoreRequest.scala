/*
 * Immutable record of a store request: required identity, address, phone and site fields, plus
 * optional settings that the constructor fills with None or an empty string when omitted.
 */
package com.vallelin.models

/**
 * Only the first nine arguments are required; lat and long are separate Options, so one can be
 * present without the other, and collectionId defaults to an empty string rather than None.
 */
case class ApiStoreRequest(id: String,
                           brand: String,
                           street: String,
                           state: String,
                           country: String,
                           lat: Option[Double],
                           long: Option[Double],
                           phone: String,
                           sites: scala.List[String],
                           searchByPhone: Option[String] = None,
                           apiIds: Option[Map[String, String]] = None,
                           collectionId: String = "",
                           matchRadius: Option[String] = None,
                           bypassCache: Option[Boolean] = None,
                           api: Option[String] = None,
                           accountId: Option[String] = None,
                           reviews: Option[Boolean] = None
                          )
