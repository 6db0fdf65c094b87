/*
 * Pairs a named, optional rule with its arguments and an optional field list.
 */
package com.vallelin.models

case class RunnableRule(rule: (String, Option[Rule]), args: Seq[String], fields: Option[Seq[String]] = None)
