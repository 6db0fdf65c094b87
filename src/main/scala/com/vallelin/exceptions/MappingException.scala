/*
 * Unchecked RuntimeException carrying only a message, with no cause or extra fields.
 */
package com.vallelin.exceptions

class MappingException(message: String) extends RuntimeException(message)
