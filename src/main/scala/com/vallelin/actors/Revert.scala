/*
 * Bundles a ChangeSet stream with a user and the materializer that can run it; any materialized
 * value type is accepted.
 */
package com.vallelin.actors

import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Source
import com.vallelin.models.ChangeSet

case class Revert(changeSet: Source[ChangeSet, _], user: String, mat: ActorMaterializer)
