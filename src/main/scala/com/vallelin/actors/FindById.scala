/*
 * Immutable AskMessage whose only field is an id string, the same shape as Deactivate.
 */
package com.vallelin.actors

case class FindById(id: String) extends AskMessage
