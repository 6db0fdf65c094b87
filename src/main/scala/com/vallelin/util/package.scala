/*
 * Implicit helpers add key grouping to any Iterable, and array access that gives None or a
 * fallback for out-of-range indexes.
 */
package com.vallelin

package object util {

    implicit class IterablePartition[T](val iterable: Iterable[T]) {
        // Groups items by key; each group holds its items in reverse iteration order.
        def partitionBy[B](func: (T) => B): Map[B, Seq[T]] = {
            // The Nil default lets a new key's first item prepend onto an empty list.
            val result = Map[B, List[T]]().withDefaultValue(Nil)
            iterable.foldLeft(result) { (acc, item) =>
                val key = func(item)
                acc + (key -> (item :: acc(key)))
            }
        }
    }

    implicit class OptionalArray[E](array: Array[E]) {
        /**
         * Negative and too-large indexes both throw, so Array(1, 2).get(5) and get(-1) give None.
         */
        def get(index: Int) = try {
            Some(array(index))
        } catch {
            case e: ArrayIndexOutOfBoundsException => None
        }
        def getOrElse(index: Int, orElse: E) = try {
            // Any out-of-range index yields orElse instead of throwing.
            array(index)
        } catch {
            case e: ArrayIndexOutOfBoundsException => orElse
        }
    }
}
