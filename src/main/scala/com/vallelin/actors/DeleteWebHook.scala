/*
 * Immutable case-class message holding one id string, typed as an AskMessage.
 */
package com.vallelin.actors

case class DeleteWebHook(id: String) extends AskMessage
