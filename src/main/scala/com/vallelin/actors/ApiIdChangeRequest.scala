/*
 * Message extending AskMessage that pairs an API id map and a user with a recipient ActorRef.
 */
package com.vallelin.actors

import akka.actor._

case class ApiIdChangeRequest(apiIds: Map[String, String], user: String, recipient: ActorRef)
    extends AskMessage
