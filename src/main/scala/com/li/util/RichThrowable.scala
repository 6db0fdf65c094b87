/*
 * Renders a throwable's printed stack trace into a single string.
 */
package com.li.util

import java.io.PrintWriter
import java.io.StringWriter

class RichThrowable(val throwable: Throwable) {
  def stackTraceAsString: String = {
    val sw = new StringWriter()
    throwable.printStackTrace(new PrintWriter(sw))
    sw.toString
  }
}
