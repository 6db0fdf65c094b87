/*
 * Adds enqueueFinite to immutable queues, a bounded append that evicts from the front.
 */
package com.vallelin.util

import scala.collection.immutable.Queue

trait FiniteQueue[A] {
  def enqueueFinite[B >: A](elem: B, maxSize: Int): Queue[B]
}
object FiniteQueue {
  implicit class FiniteQueue[A](q: Queue[A]) {

    def enqueueFinite[B >: A](elem: B, maxSize: Int): Queue[B] = {
      var ret = q.enqueue(elem)
      // Drops the oldest elements; a maxSize of 0 yields an empty queue.
      while (ret.size > maxSize) { ret = ret.dequeue._2 }
      ret
    }
  }
}
