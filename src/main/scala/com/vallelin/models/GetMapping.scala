/*
 * Builds an unsent WS request for an export's mapping from two required configuration values read
 * once at construction.
 */
package com.vallelin.models

import play.api.Configuration
import play.api.libs.ws.{WSClient, WSRequest}

class GetMapping(implicit conf: Configuration, ningClient: WSClient) extends ApiCall[String]{
  /**
   * A missing key throws here, so misconfiguration fails when the instance is built rather than
   * per request.
   */
  private val mappingId: String = conf.getString("mapping.id").getOrElse(throw new IllegalStateException("Need to define mapping.id"))
  private val baseUrl: String = conf.getString("mapping.url").getOrElse(throw new IllegalStateException("Need to define mapping.url"))

  override def apply(exportName: String): WSRequest = {
    ningClient.url(s"$baseUrl/api/v1/mapping/$exportName?id=$mappingId")
  }
}
