/*
 * Save request pairing a collection reference id with an Enumerator that streams Items.
 */
package com.vallelin.actors

import com.vallelin.models._
import play.api.libs.iteratee.Enumerator

import scala.concurrent.ExecutionContext.Implicits._

case class SaveItems(collectionRefId: String, items: Enumerator[Item]) extends AskMessage
