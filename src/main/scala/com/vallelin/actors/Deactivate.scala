/*
 * Immutable AskMessage whose only field is an id string.
 */
package com.vallelin.actors

case class Deactivate(id: String) extends AskMessage
