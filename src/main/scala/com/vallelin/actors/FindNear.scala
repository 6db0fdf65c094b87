/*
 * Immutable request carrying a point, optional distance bounds, an optional limit and a BSON
 * filter.
 */
package com.vallelin.actors

import com.vallelin.models.Point
import reactivemongo.bson.BSONDocument

case class FindNear(point:Point, minDistance:Option[Double], maxDistance:Option[Double], limit:Option[Int], filter:BSONDocument)
