/*
 * Immutable message holding polygon coordinates as Doubles nested three Seqs deep, an optional
 * limit and a BSON filter.
 */
package com.vallelin.actors

import reactivemongo.bson.BSONDocument

case class FindWithinPolygon(multiPolygon: Seq[Seq[Seq[Double]]], limit: Option[Int], filter: BSONDocument)
