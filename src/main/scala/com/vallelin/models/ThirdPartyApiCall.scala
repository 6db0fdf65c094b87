/*
 * Builds an export request whose path joins the configured mapping.url with an ApiCallInfo's
 * operation and template id; construction throws IllegalStateException without mapping.url.
 */
package com.vallelin.models

import play.api.Configuration
import play.api.libs.ws.{WS, WSRequest}
import play.api.Logger
import play.api.Play.current

class ThirdPartyApiCall()(implicit conf: Configuration) extends ApiCall[ApiCallInfo] {

  val log = Logger(this.getClass.getCanonicalName)
  private val baseUrl = conf.getString("mapping.url")
     .getOrElse { throw new IllegalStateException("Need to define mapping.url") }

  override def apply(args: ApiCallInfo): WSRequest = {
    val templateId = args.templateId
    val operation = args.operation
    log.debug(s"Sending to:  $baseUrl/api/v1/export/$operation/$templateId")
    // Uses the WS client of the current Play application, which must be running; operation "run"
    // and template "5" give "base/api/v1/export/run/5".
    WS.url(s"$baseUrl/api/v1/export/$operation/$templateId")
  }
}
