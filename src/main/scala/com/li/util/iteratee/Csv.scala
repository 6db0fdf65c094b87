/*
 * Parses comma-separated text into rows of string fields with Play iteratees, and can turn those
 * rows into JSON objects. value peeks one character to choose between a quoted and an unquoted
 * field, values repeats it until a newline or end of input, and parser runs row again and again
 * over the character stream. chunkedParser first decodes byte chunks into characters, keeping
 * undecoded trailing bytes in one variable that every chunk it handles reads and replaces. asJson
 * treats the first row as the header for all later rows.
 */
package com.li.util.iteratee

import java.nio.{ ByteBuffer, CharBuffer }
import java.nio.charset.{ Charset, CodingErrorAction }

import play.api.libs.iteratee._
import play.api.libs.json._

import scala.concurrent.ExecutionContext.Implicits.global

object Csv {
  private def unquoted: Iteratee[Char, String] =
    // Surrounding spaces are trimmed, so " a b ,x" gives "a b" and stops before the comma.
    Char.takeWhile(c => c != ',' && c != '\n').map(_.mkString.trim)

  private def quoted(value: Seq[Char] = IndexedSeq()): Iteratee[Char, String] = for {
    _ <- Char.expect('\"')
    maybeValue <- Char.takeWhile(_ != '\"')
    _ <- Char.expect('\"')
    nextChar <- Char.peek
    // For "a""b", the first pass takes a, sees a second quote, and the recursive call takes b,
    // giving a"b.
    value <- (nextChar match {
      // a doubled quote is an escaped quote inside the value
      case Some('\"') => quoted(value ++ maybeValue :+ '\"')
      case _ => Done((value ++ maybeValue).mkString)
    }): Iteratee[Char, String]
  } yield value

  private def value: Iteratee[Char, String] = Char.peek flatMap {
    case Some('\"') => quoted()
    // This is reached after a trailing comma at end of input, such as "a,".
    case None => Error("Premature end of input, expected a value", Input.EOF)
    case _ => unquoted
  }

  private def values(state: Seq[String] = IndexedSeq()): Iteratee[Char, List[String]] = for {
    _ <- Char.dropSpaces
    v <- value
    _ <- Char.dropSpaces
    // The separator is consumed here, so the next value starts after it.
    nextChar <- Char.takeOne
    values <- (nextChar match {
      case Some('\n') | None => Done(state :+ v)
      case Some(',') => values(state :+ v)
      case Some(other) => Error(s"Expected comma, newline or EOF, but found $other", Input.El(other))
    }): Iteratee[Char, Seq[String]]
  } yield values.toList

  // A row that starts at EOF, after the last newline, gives Nil, which parser drops.
  private def row: Iteratee[Char, List[String]] = Char.peek flatMap {
    case None => Done(Nil)
    case _ => values()
  }

  /**
   * Each grouped step reads one row, and empty rows from trailing EOF are removed.
   */
  def parser: Enumeratee[Char,List[String]] = Enumeratee.grouped(row) ><> Enumeratee.filter[List[String]](_.nonEmpty)

  def chunkedParser: Enumeratee[Array[Byte], List[String]] = {
    // One decoder of the platform default charset reads every chunk, and the bytes of a character
    // split across two chunks wait for the next one.
    val decoder = Charset.defaultCharset.newDecoder
      .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
    var rest = ByteBuffer.allocate(0)
    val toStrings: Enumeratee[Array[Byte], String] = Enumeratee.map[Array[Byte]] { bytes =>
      // put(rest) appends the bytes left from the last chunk before the new ones.
      val in = ByteBuffer.allocate(rest.remaining + bytes.length).put(rest).put(bytes)
      in.flip()
      val out = CharBuffer.allocate((in.remaining * decoder.maxCharsPerByte).ceil.toInt + 1)
      // With endOfInput false, a character cut off at the chunk end stays in in, and the next line
      // keeps it as rest.
      decoder.decode(in, out, false)
      rest = in
      out.flip().toString
    }
    val explode: Enumeratee[String, Char] = Enumeratee.mapConcat[String](_.toList)

    toStrings ><> explode ><> parser
  }

  def asJson: Enumeratee[List[String], JsObject] = new Enumeratee.CheckDone[List[String], JsObject] {
    private def step[A](maybeHeader: Option[List[String]] = None)(k: K[JsObject, A]): K[List[String], Iteratee[JsObject, A]] = {
      case Input.El(e) =>
        maybeHeader.map { header =>{
          // zip stops at the shorter list, so extra values are dropped and missing ones leave the
          // field out.
          val fieldMap: Map[String, List[(String, String)]] = header.zip(e).groupBy(_._1)

          // one field per header name; repeated names become arrays
          val obj = fieldMap.toList.foldLeft(Json.obj()) {
            case (obj, (name: String, values: List[(String, String)])) =>
              val list = values.map(p => JsString(p._2))
              // With header a,a,b and row 1,2,3, this gives a as ["1","2"] and b as "3".
              val jsValue = if (list.size == 1) list.head
              else JsArray(list)
              obj + (name, jsValue)
          }

          new Enumeratee.CheckDone[List[String], JsObject] {
            def continue[A](k: K[JsObject, A]) = Cont(step(Some(header))(k))
          } &> k(Input.El(obj))

          }
        }.getOrElse(Cont(step(Some(e))(k)))
      case Input.Empty =>
        Cont(step(maybeHeader)(k))
      case Input.EOF =>
        // The inner iteratee is returned as Cont(k) without being sent EOF.
        Done(Cont(k), Input.EOF)
    }

    def continue[A](k: K[JsObject, A]) = Cont(step()(k))
  }
}
