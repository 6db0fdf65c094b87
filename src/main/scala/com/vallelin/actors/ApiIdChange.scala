/*
 * Message extending AskMessage that carries a string-to-string map of API ids, a user and an item
 * id.
 */
package com.vallelin.actors

case class ApiIdChange(apiIds: Map[String, String], user: String, itemId: String)
    extends AskMessage
