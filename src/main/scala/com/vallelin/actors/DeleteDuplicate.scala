/*
 * Same four string fields as AddDuplicate, but a separate AskMessage type, so handlers can tell
 * the two apart by class.
 */
package com.vallelin.actors

case class DeleteDuplicate(id: String, api: String, duplicateId: String, user: String) extends AskMessage
