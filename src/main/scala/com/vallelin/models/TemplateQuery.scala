/*
 * Builds unsent WSClient requests for one template on a mapping service, using the configured base
 * URL and id; both classes produce identical URLs and set no HTTP method.
 */
package com.vallelin.models

import play.api.Configuration
import play.api.libs.ws.{ WSClient, WSRequest }

class TemplateQuery(implicit conf: Configuration, ningClient: WSClient)
  extends ApiCall[String] {

  /**
   * Read at construction, so a missing key makes instantiation throw IllegalStateException.
   */
  private val apiId = conf.getString("mapping.id").
    getOrElse(throw new IllegalStateException("Need to define mapping.id"))
  private val baseUrl = conf.getString("mapping.url").
    getOrElse(throw new IllegalStateException("Need to define mapping.url"))

  override def apply(templateId: String): WSRequest = {
    // For template "t1" the path is "/api/v1/template/t1", with the configured id as the "id"
    // query parameter.
    val callUrl = s"$baseUrl/api/v1/template/${templateId}?id=${apiId}"
    ningClient.url(callUrl)
  }

}

class PatchTemplateQuery(implicit conf: Configuration, ningClient: WSClient)
  extends ApiCall[String] {

  private val apiId = conf.getString("mapping.id").
    getOrElse(throw new IllegalStateException("Need to define mapping.id"))
  private val baseUrl = conf.getString("mapping.url").
    getOrElse(throw new IllegalStateException("Need to define mapping.url"))

  override def apply(templateId: String): WSRequest = {
    val callUrl = s"$baseUrl/api/v1/template/${templateId}?id=${apiId}"
    ningClient.url(callUrl)
  }

}
