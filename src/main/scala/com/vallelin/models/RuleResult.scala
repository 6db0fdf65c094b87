/*
 * Common shape of a rule outcome: the field it concerns and the rule's name.
 */
package com.vallelin.models

trait RuleResult {
  val field: Field
  val ruleName: String
}
