/*
 * Builds a Play WS request for one named API of an external store service, using an
 * ApiStoreRequest plus a store id and base URL from configuration. `apply` chooses between a
 * lookup by a known apiId, used when `request.apiIds` maps the given api name, and a location
 * search built from encoded brand, address, state, phone and country, plus the collection id and
 * coordinates. Optional parameters are appended only when present. It returns the prepared request
 * paired with the apiId used, or None for a location search.
 */
package com.vallelin.models

import play.api.libs.ws.{WSClient, WSRequest}
import play.api.Configuration
import play.api.Logger

class ApiStoreQuery(request: ApiStoreRequest, isCanadian: Boolean = false, conf: Configuration, ws: WSClient) {

  val log = Logger(this.getClass.getCanonicalName)

  /**
   * Read once at construction; a missing key throws IllegalStateException, so no instance exists
   * without both settings.
   */
  private val apiStoreId: String = conf.getString("apiStore.id")
    .getOrElse(throw new IllegalStateException("Need to define apiStoreId"))

  private val baseUrl = conf.getString("apiStore.url")
    .getOrElse(throw new IllegalStateException("Need to define baseUrl"))

  def apply(api: String): (WSRequest, Option[String]) = {
    val id = apiStoreId
    val url = s"$baseUrl/api/v1/$api"
    val encodedBrand = views.html.helper.urlEncode(request.brand)
    val address = views.html.helper.urlEncode(request.street)
    val state = views.html.helper.urlEncode(request.state)
    val phone = views.html.helper.urlEncode(request.phone)
    val country = views.html.helper.urlEncode(request.country)
    val collectionId = request.collectionId

    // Only the text fields are URL-encoded; collectionId and the optional values below are
    // interpolated unencoded.
    val arguments = s"id=$id&brand=$encodedBrand&address=$address&state=$state&phone=$phone&country=$country&collectionId=$collectionId"

    // Each optional value becomes "&name=value" or an empty string, e.g. matchRadius Some(5) gives
    // "&matchRadius=5".
    val searchPhone = request.searchByPhone match {
      case Some(flag) => s"&searchPhone=$flag"
      case None => ""
    }

    val matchRadius = request.matchRadius match {
      case Some(radius) => s"&matchRadius=$radius"
      case None => ""
    }

    val accountId = request.accountId match {
      case Some(id) => s"&accountId=$id"
      case None => ""
    }

    val bypassCache = request.bypassCache match {
      case Some(bypass) => s"&bypassCache=$bypass"
      case None => ""
    }

    val reviews = request.reviews match {
      case Some(reviewsFlag) => s"&reviews=$reviewsFlag"
      case None => ""
    }

    val callUrl = request.apiIds.map { m =>
      m.get(api) match {
        // The apiId lookup leaves out address, state, phone, country, coordinates, searchPhone and
        // matchRadius.
        case Some(apiId) => {
          (ws.url(s"$url?id=$id&apiId=$apiId" +
            s"&brand=$encodedBrand&collectionId=$collectionId$accountId$bypassCache$reviews"), Some(apiId))
        }
        case None => {
          // A location search needs both lat and long; either missing throws
          // IllegalArgumentException naming the item id.
          val lat = request.lat.getOrElse(throw new IllegalArgumentException(s"No latitude defined for item(${request.id}) when searching the api store."))
          val long = request.long.getOrElse(throw new IllegalArgumentException(s"No longitude defined for item(${request.id}) when searching the api store."))
          (ws.url(s"$url?$arguments$searchPhone$matchRadius$accountId$bypassCache$reviews&lat=$lat&long=$long"), None)
        }
      }
    }.getOrElse {
      // The same location search applies when apiIds is None.
      val lat = request.lat.getOrElse(throw new IllegalArgumentException(s"No latitude defined for item(${request.id}) when searching the api store."))
      val long = request.long.getOrElse(throw new IllegalArgumentException(s"No longitude defined for item(${request.id}) when searching the api store."))
      (ws.url(s"$url?$arguments$searchPhone$matchRadius$accountId$bypassCache$reviews&lat=$lat&long=$long"), None)
    }
    callUrl
  }
}
