/*
 * Immutable AskMessage carrying an Item together with user and source strings.
 */
package com.vallelin.actors

import com.vallelin.models.Item

case class Create(item: Item, user: String, source: String) extends AskMessage
