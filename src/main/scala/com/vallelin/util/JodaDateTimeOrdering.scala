/*
 * Orders Joda DateTime values by their instants, delegating to Joda's shared full-field
 * comparator.
 */
package com.vallelin.util

import org.joda.time.{DateTimeComparator, DateTime}

class JodaDateTimeOrdering extends Ordering[DateTime] {
  val dtComparer = DateTimeComparator.getInstance()
  def compare(x: DateTime, y: DateTime): Int = dtComparer.compare(x, y)
}
