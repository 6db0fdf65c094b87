/*
 * Builds a request for the template endpoint from two configuration keys; constructing it throws
 * IllegalStateException when either key is absent.
 */
package com.vallelin.models

import play.api.Configuration
import play.api.libs.ws.{WSClient, WSRequest}

class CreateTemplate()(implicit conf: Configuration, ningClient: WSClient) extends ApiCall[String] {

  private val exportMappingId = conf.getString("mapping.id")
     .getOrElse { throw new IllegalStateException("Need to define mapping.id") }
  private val baseUrl = conf.getString("mapping.url")
     .getOrElse { throw new IllegalStateException("Need to define mapping.url") }

  override def apply(exportName: String): WSRequest =
    // Returns an unsent request, so the caller chooses the method and executes it; base "b" and id
    // "7" give "b/api/v1/template?id=7".
    ningClient.url(s"$baseUrl/api/v1/template?id=$exportMappingId")

}
