/*
 * Immutable AskMessage wrapping exactly one Collection value, with no other fields.
 */
package com.vallelin.actors

import com.vallelin.models.Collection

case class CreateSearchIndex(collection: Collection) extends AskMessage
