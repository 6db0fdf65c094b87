/*
 * Unchecked RuntimeException carrying only a message; the message is passed straight through.
 */
package com.vallelin.exceptions

class MethodNotAllowedException(message: String) extends RuntimeException(message)
