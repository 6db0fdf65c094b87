/*
 * Immutable AskMessage carrying an id, api, duplicate id and user string.
 */
package com.vallelin.actors

case class AddDuplicate(id: String, api: String, duplicateId: String, user: String) extends AskMessage
