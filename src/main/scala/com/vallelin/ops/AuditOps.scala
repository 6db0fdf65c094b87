/*
 * Contract for recording one audit event; AuditManager posts it over HTTP.
 */
package com.vallelin.ops

import com.vallelin.models.Audit

trait AuditOps {
  def audit(audit: Audit)
}
