/*
 * Defines asynchronous field checks that carry a numeric priority, plus implicit orderings sorting
 * rules and runnable rules by ascending priority.
 */
package com.vallelin.models

import scala.concurrent.Future

trait Rule extends Keywords {
  def run(field: Field, args: Seq[String] = Seq.empty): Future[RuleResult]
  val priority: Int
  def isUSA(country: String): Boolean = {
    val lowerCountry = country.toLowerCase
    // The comparison ignores case but is otherwise exact, so "U.S." gives false.
    lowerCountry == "us" || lowerCountry == "usa" || lowerCountry == "united states"
  }

  def getString(map: Map[String, Any], keyword: String): String =
    // A missing key yields an empty string.
    map.get(keyword).map(_.toString).getOrElse("")
}

object Rule {
  implicit object RunnableRuleOrdering extends Ordering[RunnableRule] {
    // Entries without a resolved rule sort after those with one
    override def compare(x: RunnableRule, y: RunnableRule): Int =
      // An unresolved rule counts as 1000, so priorities 5 and none compare as 5 against 1000.
      x.rule._2.map(_.priority).getOrElse(1000) compare y.rule._2.map(_.priority).getOrElse(1000)
  }

  implicit object RuleOrdering extends Ordering[Rule] {
    override def compare(x: Rule, y: Rule): Int = x.priority compare y.priority
  }
}
