/*
 * Message whose only field is an ActorRef, compared by that reference under case class equality.
 */
package com.vallelin.actors

import akka.actor.ActorRef

import scala.concurrent.ExecutionContext.Implicits._

case class SetTarget(ref: ActorRef)
