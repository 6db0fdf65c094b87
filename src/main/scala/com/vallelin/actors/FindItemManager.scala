/*
 * Immutable AskMessage carrying only a single id string.
 */
package com.vallelin.actors

case class FindItemManager(id: String) extends AskMessage
