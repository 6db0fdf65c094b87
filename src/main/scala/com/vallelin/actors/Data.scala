/*
 * Marker trait with no members; the Pop and Stop objects extend it.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

trait Data
