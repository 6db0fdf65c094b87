package com.vallelin.models

/** API Call information */
case class ApiCallInfo(templateId: String, operation: String)
