package com.li.util.iteratee

import play.api.libs.iteratee.Enumeratee.CheckDone
import play.api.libs.iteratee._

import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Utilities to deal with creating / manipulating Enumeratees
 */
object Enumeratees {

  /**
   * Create an enumeratee that will map incoming sequences of things into things.
   */
  def explode[E] = Enumeratee.mapConcat[Seq[E]](_.toSeq)

  /**
   * Create an Enumeratee that will pass on Lists of size '''size'''
   * @param size The size of Lists to pass on
   * @tparam E Arbitrary
   * @return An Enumeratee that chunks incoming elements into Lists of size '''size'''
   */
  def group[E](size: Integer) = {
    // The final List may be shorter than size when the stream ends mid-group.
    val chunker : Iteratee[E, List[E]] = Enumeratee.take[E](size) &>> Iteratee.getChunks
    Enumeratee.grouped[E](chunker)
  }

  /**
   * An Enumeratee that returns only the last '''count''' elements in the Enumerator stream.
   *
   * '''Caveat Emptor''': This will consume the '''entirety''' of the enumerator stream to obtain the last
   * '''count''' number of elements.
   * @param count The number of elements to take.
   * @tparam E Arbitrary
   * @return An Enumeratee that takes the last '''count''' elements only.
   */
  def takeRight[E](count: Int) = lastN[E](count) ><> explode[E]

  /**
   * An enumeratee that turns a stream of Es into a Seq [E] of the last '''count''' elements
   *
   * @param count number of elements in the list
   * @tparam E Arbitrary
   * @return an Enumeratee that produces a Seq of at most '''count''' elements
   */
  def lastN[E](count: Integer): Enumeratee[E, Seq[E]] = new CheckDone[E, Seq[E]] {

    def step[A](kept: Seq[E])(k: K[Seq[E], A]): K[E, Iteratee[Seq[E], A]] = {

      case in @ Input.El(e) if (kept.size < count) => Cont(step(kept :+ e)(k))
      // Sliding window: with count 3 and input 1,2,3,4,5 the kept Seq ends as 2,3,4 then 3,4,5. A
      // count of 0 or less still keeps the latest element.
      case Input.El(e) if (kept.size >= count) => Cont(step(kept.drop(1) :+ e)(k))
      case Input.Empty => Cont(step(kept)(k))
      case Input.EOF =>
        play.Logger.debug(kept.toString)
        // Always emits exactly one Seq, even an empty one when the stream held no elements, then
        // leaves EOF as the remainder.
        Done(k(Input.El(kept)), Input.EOF)

      case _ => Done(Cont(k), Input.EOF)

    }

    def continue[A](k: K[Seq[E], A]) = Cont(step(Seq.empty[E])(k))
  }

  /**
   * Produces an enumeratee that passes on only the last element of an Enumerator.
   * @tparam E Arbitrary
   */
  def tail[E]: Enumeratee[E, E] = new CheckDone[E, E] {
    def step[A](latest: E)(k: K[E, A]): K[E, Iteratee[E, A]] = {
      case in @ Input.El(e) => Cont(step(e)(k))
      case Input.Empty => Cont(step(latest)(k))
      case Input.EOF =>
        Done(k(Input.El(latest)), Input.EOF)

      case _ => Done(Cont(k), Input.EOF)
    }
    // With no elements before EOF, this null seed is passed on as the single element (zero for
    // primitive element types).
    def continue[A](k: K[E, A]) = Cont(step(null.asInstanceOf[E])(k))
  }
}
