package com.li.util.iteratee

import scala.concurrent.ExecutionContext.Implicits.global

import play.api.libs.iteratee._
import play.api.libs.iteratee.Input._

/**
 * Some character parsing utility iteratees.
 */
object Char {
  /**
   * Drop characters from the input as long as the condition holds.
   *
   * @param p The condition.
   */
  def dropWhile(p: Char => Boolean): Iteratee[Char, Unit] = Cont[Char, Unit] {
    // The first failing character stays as remainder rather than being discarded.
    case in @ El(e) if !p(e) => Done(Unit, in)
    case EOF                 => Done(Unit, EOF)
    case _                   => dropWhile(p)
  }

  /**
   * Drop spaces (' ', '\t', '\r') from the input.
   */
  def dropSpaces = dropWhile(c => c == ' ' || c == '\t' || c == '\r')

  /**
   * Greedily consume input as long as the condition holds. Returns the chunk of
   * input consumed.
   *
   * @param p The condition.
   */
  def takeWhile(
    p: Char => Boolean, data: Seq[Char] = IndexedSeq()
  ): Iteratee[Char, Seq[Char]] = Cont[Char, Seq[Char]] {
    // A rejected character is passed on as remainder, so the next iteratee still reads it.
    case in @ El(e)           => if (p(e)) takeWhile(p, data :+ e) else Done(data, in)
    case in @ EOF             => Done(data, in)
    case _                    => takeWhile(p, data)
  }

  /**
   * Take one character from the inut and return it as an option, but don't
   * consume it, leaving it to be returned as a remainder.
   */
  def peek: Iteratee[Char, Option[Char]] = Cont[Char, Option[Char]] {
    // Handing the element back as remainder is what leaves it unconsumed.
    case in @ El(e) => Done(Some(e), in)
    case EOF        => Done(None, EOF)
    case Empty      => peek
  }

  /**
   * Take on character from the input and return it as an option.
   */
  def takeOne: Iteratee[Char, Option[Char]] = Cont[Char, Option[Char]] {
    // No remainder is given here, so the character is consumed.
    case El(e) => Done(Some(e))
    case EOF   => Done(None, EOF)
    case Empty => takeOne
  }

  /**
   * Expect to get the given character from the input. The iteratee will fail if
   * the character is not as expected.
   *
   * @param char The character to expect.
   */
  def expect(char: Char): Iteratee[Char, Unit] = {
    takeOne.flatMap {
      case Some(c) if c == char =>
        Done(())
      case Some(c) =>
        // The unexpected character is kept as the error's input.
        Error("Expected "+char+" but got "+c, El(c))
      case None =>
        Error("Premature end of input, expected: " + char, EOF)
    }
  }
}
