/*
 * Case class carrying a stream of item batches for a collection, with the uploading user, type and
 * materializer; the other fields have defaults.
 */
package com.vallelin.actors

import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Source
import com.vallelin.models.{ChangeHashGenerator, ChangeSet, Item}

/**
 * Scala evaluates default arguments on each construction, so every Upload built without a jobHash
 * calls ChangeHashGenerator.generate() again; changeSets defaults to an empty Source.
 */
case class Upload(items: Source[Seq[Item], _],
                  user: String,
                  collectionId: String,
                  mat: ActorMaterializer,
                  `type`: String,
                  count: Int = 0,
                  jobHash: String = ChangeHashGenerator.generate(),
                  changeSets: Source[List[ChangeSet], _] = Source.empty[List[ChangeSet]])
