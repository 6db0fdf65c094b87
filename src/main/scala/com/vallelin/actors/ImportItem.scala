/*
 * Case class bundling a stream of item batches, each paired with its change sets, together with
 * the job's metadata and the materializer needed to run that stream.
 */
package com.vallelin.actors

import akka.stream.ActorMaterializer
import akka.stream.scaladsl.Source
import com.vallelin.models.{ChangeSet, Item}

/**
 * Items and change sets travel as one tuple per emitted element, so each batch keeps its matching
 * change sets; replace is an Option, so it can be left unset.
 */
case class ImportItem(items: Source[(Seq[Item], Seq[ChangeSet]), _],
                      user: String,
                      collectionId: String,
                      size: Int,
                      jobHash: String,
                      `type`: String,
                      addedFields: Set[String],
                      replace: Option[Boolean],
                      mat: ActorMaterializer)
