/*
 * Immutable ConflictMessage naming an item, editor, target id and reference id.
 */
package com.vallelin.actors

case class RemoveConflictById(itemId: String, editedBy: String, id: String, refId: String) extends ConflictMessage
