/*
 * Marker subtype of AskMessage whose implementers must expose refId, itemId and editedBy strings.
 */
package com.vallelin.actors

trait ConflictMessage extends AskMessage {
  def refId: String
  def itemId: String
  def editedBy: String
}
