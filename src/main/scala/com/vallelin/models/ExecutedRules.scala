/*
 * Pairs a field with its rule results and the names of unavailable rules; both lists default to
 * empty.
 */
package com.vallelin.models

case class ExecutedRules(field: Field, ruleResults: Seq[RuleResult] = Seq.empty, unavailableRules: Seq[String] = Seq.empty)
