/*
 * Unchecked RuntimeException carrying only a message, so callers needn't declare or catch it.
 */
package com.vallelin.exceptions

class AlreadyExistsException(message: String) extends RuntimeException(message)
