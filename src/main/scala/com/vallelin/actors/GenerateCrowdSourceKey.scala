/*
 * Immutable case-class message pairing an item id with a user; it isn't an AskMessage.
 */
package com.vallelin.actors

case class GenerateCrowdSourceKey(itemId: String, user: String)
