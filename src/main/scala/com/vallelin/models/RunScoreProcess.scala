/*
 * Fetches a score from a configured remote service by HTTP GET, with the given identifiers placed
 * as path segments.
 */
package com.vallelin.models

import javax.inject.Inject

import play.api.Configuration
import play.api.libs.ws.{WSClient, WSResponse}

import scala.concurrent.Future

class RunScoreProcess @Inject()(conf: Configuration,
                                ws: WSClient){
  def score(collectionId: String, itemId: String, apiStoreId: Option[String], planId: String): Future[WSResponse] = {
    // Read on every call; a missing score.url throws here, synchronously, instead of producing a
    // failed Future.
    val baseUrl = conf.getString("score.url").getOrElse(throw new IllegalStateException("Need to define score.url"))

    apiStoreId match {
      case Some(id) =>
        ws.url(s"$baseUrl/api/v1/score/$collectionId/$itemId/$id/$planId").get()
      case None =>
        ws.url(s"$baseUrl/api/v1/score/$collectionId/$itemId/$planId").get()
    }
  }
}
