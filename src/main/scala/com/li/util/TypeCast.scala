/*
 * Runtime type helpers: is and asOpt test the erased runtime class, while as casts without any
 * check.
 */
package com.li.util

class TypeCast(x: Any) {
  def is[T: Manifest]: Boolean = manifest[T].runtimeClass.isInstance(x)
  def asOpt[T: Manifest]: Option[T] = if (manifest[T].runtimeClass.isInstance(x)) Some(x.asInstanceOf[T]) else None
  def as[T: Manifest]: T = x.asInstanceOf[T]
}
