/*
 * Immutable message carrying a record id, the acting user and a change hash.
 */
package com.vallelin.actors

import com.vallelin.models.ChangeSource

/**
 * Callers may omit changeSource, in which case it defaults to ChangeSource.MANUAL.
 */
case class Delete(id: String, user: String, changeHash: String, changeSource: String = ChangeSource.MANUAL)
