/*
 * Immutable request carrying two corner points, an optional limit and a BSON filter.
 */
package com.vallelin.actors

import com.vallelin.models.Point
import reactivemongo.bson.BSONDocument

case class FindWithinBox(bottomPoint:Point, topPoint:Point, limit:Option[Int], filter:BSONDocument)
