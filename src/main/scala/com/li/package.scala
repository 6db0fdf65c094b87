/*
 * Implicit conversions that give every value the TypeCast helpers and every throwable the
 * RichThrowable helper.
 */
package com.li

package object util {
  import scala.language.implicitConversions
  implicit def any2TypeCast(x: Any): TypeCast = new TypeCast(x)
  implicit def throwable2RichThrowable(x: Throwable): RichThrowable = new RichThrowable(x)
}
