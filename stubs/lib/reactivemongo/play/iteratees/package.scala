// Stand-in for org.reactivemongo:reactivemongo-iteratees, which is not served for Scala 2.11.
// Holds only what this library calls: cursorProducer, and enumerator() on the cursor it produces.
package reactivemongo.play

import play.api.libs.iteratee.Enumerator
import reactivemongo.api.{ Cursor, CursorProducer, WrappedCursor }

import scala.concurrent.ExecutionContext

package object iteratees {

  /** A cursor that can also stream its documents as a Play Enumerator. */
  class PlayIterateesCursor[T](val wrappee: Cursor[T]) extends WrappedCursor[T] {

    /** Streams every document the cursor returns, batch after batch, up to maxDocs. */
    def enumerator(maxDocs: Int = Int.MaxValue)(implicit ec: ExecutionContext): Enumerator[T] =
      wrappee.enumerate(maxDocs, stopOnError = true)
  }

  implicit def cursorProducer[T]: CursorProducer[T] { type ProducedCursor = PlayIterateesCursor[T] } = new CursorProducer[T] {
    type ProducedCursor = PlayIterateesCursor[T]
    def produce(base: Cursor[T]): ProducedCursor = new PlayIterateesCursor(base)
  }
}
