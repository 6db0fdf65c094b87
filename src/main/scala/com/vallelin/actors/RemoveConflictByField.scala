/*
 * Immutable ConflictMessage naming an item, editor, field and reference id.
 */
package com.vallelin.actors

case class RemoveConflictByField(itemId: String, editedBy: String, field: String, refId: String) extends ConflictMessage
