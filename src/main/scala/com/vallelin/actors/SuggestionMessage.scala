/*
 * Immutable AskMessage pairing an item id with a Patch.
 */
package com.vallelin.actors

case class SuggestionMessage(itemId: String, patch: Patch) extends AskMessage
