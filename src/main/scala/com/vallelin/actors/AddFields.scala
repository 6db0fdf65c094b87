/*
 * Immutable AskMessage pairing a collection id and a list of field names with a user string.
 */
package com.vallelin.actors

case class AddFields(collectionId: String, fields: List[String], user: String) extends AskMessage
