/*
 * Wraps any ConflictMessage together with an Akka ActorRef as one message.
 */
package com.vallelin.actors

import akka.actor.ActorRef

case class RemoveConflictRequest(request: ConflictMessage, actorRef: ActorRef)
