/*
 * Checks the iteratee helpers by pushing an Enumerator through an Enumeratee or Iteratee and
 * blocking on the result. It covers CSV parsing from characters and from byte chunks, turning
 * header-led rows into JSON, and the grouping and windowing enumeratees. It also covers the
 * one-step character readers, composed in a for-comprehension.
 */
package com.li.util

import com.li.util.iteratee.{ Char, Csv, Enumeratees }
import org.junit.Assert._
import org.junit.Test
import play.api.libs.iteratee.{ Enumerator, Iteratee }
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

class IterateeTest {
  /**
   * Runs e into i with |>>> and waits up to ten seconds; a failed stream comes out as a thrown
   * exception, which the Try checks depend on.
   */
  private def run[E, A](e: Enumerator[E], i: Iteratee[E, A]): A = Await.result(e |>>> i, 10.seconds)
  private def chars(s: String) = Enumerator(s.toList: _*)

  @Test def parsesCsvRowsFromCharactersAndByteChunks(): Unit = {
    // Spaces outside quotes are dropped, a doubled quote inside quotes yields one quote, and a
    // comma inside quotes stays in the field.
    assertEquals(List(List("a", "b \"q\"", "c"), List("d", "e,1", "f")),
      run(chars("a, \"b \"\"q\"\"\" ,c\nd,\"e,1\",f") &> Csv.parser, Iteratee.getChunks[List[String]]))
    // The second row is split across two byte chunks, "1," and "2", and still comes out as one
    // row.
    assertEquals(List(List("a", "b"), List("1", "2")), run(Enumerator("a,b\n1,".getBytes, "2".getBytes) &> Csv.chunkedParser, Iteratee.getChunks[List[String]]))
    assertEquals(List(List("a", "b"), List("1", "2")), run(chars("a,b\n1,2\n") &> Csv.parser, Iteratee.getChunks[List[String]]))
    val e = "\u00e9".getBytes("UTF-8")
    // The two UTF-8 bytes of é arrive in different chunks and decode as one character, so the
    // chunked parser must carry a partial byte sequence over a chunk boundary.
    assertEquals(List(List("caf\u00e9")), run(Enumerator("caf".getBytes :+ e(0), Array(e(1))) &> Csv.chunkedParser, Iteratee.getChunks[List[String]]))
    // With the character parser, input that ends just after a comma fails the run instead of
    // yielding a short row.
    assertTrue(scala.util.Try(run(chars("a,b\n1,") &> Csv.parser, Iteratee.getChunks[List[String]])).isFailure)
  }

  @Test def turnsRowsIntoJsonByTheHeader(): Unit = {
    // The repeated tag header gathers the Cafe row's two values into an array, while the Diner
    // row, with one value for it, keeps that value as a plain string.
    val rows = Enumerator(List("name", "tag", "tag"), List("Cafe", "a", "b"), List("Diner", "c"))
    assertEquals(List(Json.obj("name" -> "Cafe", "tag" -> Json.arr("a", "b")), Json.obj("name" -> "Diner", "tag" -> "c")),
      run(rows &> Csv.asJson, Iteratee.getChunks[play.api.libs.json.JsObject]))
  }

  @Test def groupsTakesTheLastAndExplodes(): Unit = {
    def numbers = Enumerator(1, 2, 3, 4, 5)
    assertEquals(List(List(1, 2), List(3, 4), List(5)), run(numbers &> Enumeratees.group[Int](2), Iteratee.getChunks[List[Int]]))
    assertEquals(List(4, 5), run(numbers &> Enumeratees.takeRight[Int](2), Iteratee.getChunks[Int]))
    // lastN emits a single Seq holding the last n elements, not n separate chunks.
    assertEquals(List(Seq(3, 4, 5)), run(numbers &> Enumeratees.lastN[Int](3), Iteratee.getChunks[Seq[Int]]))
    assertEquals(List(5), run(numbers &> Enumeratees.tail[Int], Iteratee.getChunks[Int]))
    // On empty input lastN still emits one empty Seq.
    assertEquals(List(Seq()), run(Enumerator[Int]() &> Enumeratees.lastN[Int](3), Iteratee.getChunks[Seq[Int]]))
    assertEquals(List(1, 2, 3), run(Enumerator(Seq(1, 2), Seq(3)) &> Enumeratees.explode[Int], Iteratee.getChunks[Int]))
  }

  @Test def readsCharactersOneStepAtATime(): Unit = {
    val steps = for {
      _ <- Char.dropSpaces
      word <- Char.takeWhile(_ != ',')
      peeked <- Char.peek
      comma <- Char.takeOne
      _ <- Char.expect('x')
      end <- Char.takeOne
    } yield (word.mkString, peeked, comma, end)
    // peek returns the comma without consuming it, so takeOne then reads the same comma; at end of
    // input takeOne gives None instead of failing.
    assertEquals(("ab", Some(','), Some(','), None), run(chars(" \t ab,x"), steps))
    // expect fails the iteratee when the next character differs from the one it was given.
    assertTrue(scala.util.Try(run(chars("y"), Char.expect('x'))).isFailure)
  }
}
