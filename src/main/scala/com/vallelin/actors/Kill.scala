/*
 * Message carrying one client id string; case class equality compares that id alone.
 */
package com.vallelin.actors

import akka.pattern.ask
import scala.concurrent.duration.DurationLong

import scala.concurrent.duration._
import scala.language.postfixOps
import scala.concurrent.ExecutionContext.Implicits.global
import scala.language.implicitConversions

case class Kill(clientId: String)
