/*
 * A pair of double coordinates, x and y, as an immutable value.
 */
package com.vallelin.models

case class Point(x: Double, y: Double)
