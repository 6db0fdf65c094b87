/*
 * Posts each audit record as JSON to the configured service's /log path without waiting for the
 * reply, and only writes the reply's status and body to the debug log.
 */
package com.vallelin.ops

import com.google.inject.Inject
import com.vallelin.models.Audit
import play.api.libs.ws.WSClient
import play.api.Logger
import play.api.libs.json._
import play.api.Configuration

class AuditManager @Inject()(ws: WSClient, conf: Configuration) extends AuditOps {
  val log = Logger(this.getClass)
  /**
   * A missing audit.url throws at construction, so injection fails before any audit call is made.
   */
  val url = conf.getString("audit.url").getOrElse(throw new IllegalArgumentException("Must define audit.url property"))
  import concurrent.ExecutionContext.Implicits.global

  override def audit(audit: Audit): Unit = {
    ws.url(s"$url/log").post(Json.toJson(audit)).map {
      response =>
        log.debug(s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' while calling: '$url' with the following query string: ${Json.toJson(audit)}")
    }
  }
}
