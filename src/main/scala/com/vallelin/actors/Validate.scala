/*
 * Immutable message carrying only a user name; unlike the stats messages, it does not extend
 * AskMessage.
 */
package com.vallelin.actors

case class Validate(user: String)
