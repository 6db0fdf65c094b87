/*
 * Immutable case-class message holding a collection id and change hash; it isn't an AskMessage.
 */
package com.vallelin.actors

case class Migrate(collectionId: String, changeHash: String)
