// Stand-in for ai.x:play-json-extensions, which is not served for Scala 2.11.
// Holds only what this library calls: Jsonx.formatCaseClass, derived with shapeless instead of a macro.
package ai.x.play.json

import play.api.libs.json._
import shapeless.{ ::, HList, HNil, LabelledGeneric, Witness }
import shapeless.labelled.FieldType

object Jsonx {

  /**
   * A Format for a case class of any number of fields: each field is written and read under its
   * own name with the Reads and Writes in scope for its type; Option fields may be absent or null.
   */
  def formatCaseClass[T](implicit format: CaseClassFormat[T]): Format[T] = format

  trait CaseClassFormat[T] extends OFormat[T]

  object CaseClassFormat {
    implicit def derive[T, R <: HList](implicit gen: LabelledGeneric.Aux[T, R], fields: FieldsFormat[R]): CaseClassFormat[T] =
      new CaseClassFormat[T] {
        def reads(json: JsValue): JsResult[T] = json match {
          case o: JsObject => fields.reads(o).map(gen.from)
          case _ => JsError("error.expected.jsobject")
        }
        def writes(t: T): JsObject = JsObject(fields.writes(gen.to(t)))
      }
  }

  /** Reads and writes the fields of a labelled HList. */
  trait FieldsFormat[L <: HList] {
    def reads(json: JsObject): JsResult[L]
    def writes(l: L): List[(String, JsValue)]
  }

  trait LowPriorityFieldsFormat {
    /** One field's result joined with the rest's, keeping the errors of both. */
    protected def join[H, T <: HList](h: JsResult[H], t: JsResult[T]): JsResult[H :: T] = (h, t) match {
      case (JsSuccess(head, _), JsSuccess(rest, _)) => JsSuccess(head :: rest)
      case _ => JsError(Seq(h, t).collect { case JsError(errors) => errors }.flatten)
    }

    implicit def field[K <: Symbol, V, Tail <: HList](implicit key: Witness.Aux[K], r: Reads[V], w: Writes[V],
        tail: FieldsFormat[Tail]): FieldsFormat[FieldType[K, V] :: Tail] = new FieldsFormat[FieldType[K, V] :: Tail] {
      private val path = __ \ key.value.name
      def reads(json: JsObject) = join(path.read[V](r).reads(json).map(shapeless.labelled.field[K](_)), tail.reads(json))
      def writes(l: FieldType[K, V] :: Tail) = (key.value.name -> w.writes(l.head)) :: tail.writes(l.tail)
    }
  }

  object FieldsFormat extends LowPriorityFieldsFormat {
    implicit val hnil: FieldsFormat[HNil] = new FieldsFormat[HNil] {
      def reads(json: JsObject) = JsSuccess(HNil)
      def writes(l: HNil) = Nil
    }

    implicit def optionField[K <: Symbol, V, Tail <: HList](implicit key: Witness.Aux[K], r: Reads[V], w: Writes[V],
        tail: FieldsFormat[Tail]): FieldsFormat[FieldType[K, Option[V]] :: Tail] = new FieldsFormat[FieldType[K, Option[V]] :: Tail] {
      private val path = __ \ key.value.name
      def reads(json: JsObject) = join(path.readNullable[V](r).reads(json).map(shapeless.labelled.field[K](_)), tail.reads(json))
      def writes(l: FieldType[K, Option[V]] :: Tail) =
        (key.value.name -> l.head.map(w.writes).getOrElse(JsNull)) :: tail.writes(l.tail)
    }
  }
}
