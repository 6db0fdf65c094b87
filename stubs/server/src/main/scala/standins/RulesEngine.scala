// Stand-in for the remote rules engine: plans, rule runs and rejections, in memory (see README.md).
package standins

import java.util.UUID

import org.joda.time.{ DateTime, DateTimeZone }
import play.api.libs.json._

import scala.collection.concurrent.TrieMap
import scala.util.Try

object RulesEngine {

  case class Rule(name: String, fields: Seq[String], args: Seq[String])

  private val plans = TrieMap.empty[String, Seq[Rule]]
  private val rejections = TrieMap.empty[String, Set[String]]

  /** Rules that need outside services (geocoding, addresses, phones, hours, URLs) */
  private val unavailable = Set("GeocodeTransformation", "AddressSuggestions", "AddressTransformation",
    "PhoneTransformation", "StandardHoursTransformation", "UrlStatusCodeValidation")

  private def rule(json: JsValue, nameKey: String) = Rule((json \ nameKey).as[String],
    (json \ "fields").asOpt[Seq[String]].getOrElse(Nil), (json \ "args").asOpt[Seq[String]].getOrElse(Nil))

  private def ruleJson(r: Rule) = Json.obj("rule" -> r.name, "fields" -> r.fields, "args" -> r.args)

  def handler(rulesId: String): PartialFunction[Request, Response] = {
    case r if !r.query.get("id").contains(rulesId) => Response(403, "\"unknown id\"")
    case r @ Request("POST", List("api", "v1", "plan"), _, _) =>
      val id = UUID.randomUUID.toString
      plans.put(id, (r.json \ "rules").as[Seq[JsValue]].map(rule(_, "rule")))
      Response.json(Json.obj("id" -> id))
    case r @ Request("PUT", List("api", "v1", "plan", id), _, _) =>
      plans.put(id, (r.json \ "rules").as[Seq[JsValue]].map(rule(_, "rule")))
      Response.json(Json.obj("id" -> id))
    case Request("GET", List("api", "v1", "plan", id), _, _) if plans.contains(id) =>
      Response.json(Json.obj("rules" -> plans(id).map(ruleJson)))
    case r @ Request("POST", List("api", "v1", "run"), _, _) =>
      val planId = (r.json \ "planId").asOpt[String]
      val planRules = planId.map(id => plans.getOrElse(id, throw new NoSuchElementException(s"No plan $id")))
      val details = (r.json \ "fields").as[Seq[JsValue]].map { f =>
        val data = (f \ "data").as[Map[String, JsValue]].map { case (k, v) => k -> v.asOpt[String].getOrElse(v.toString) }
        run(data, planRules.getOrElse((f \ "rules").asOpt[Seq[JsValue]].getOrElse(Nil).map(rule(_, "name"))))
      }
      Response.json(Json.obj("details" -> details, "planId" -> planId,
        "created" -> DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'")))
    case r @ Request("POST", List("api", "v1", "rejection"), _, _) =>
      val id = (r.json \ "rejectId").as[String]
      rejections.put(id, rejections.getOrElse(id, Set.empty) ++ (r.json \ "fields").as[Set[String]])
      Response(200, "true")
    case r @ Request("PATCH", List("api", "v1", "rejection", "delete"), _, _) =>
      val deleted = (r.json).as[Seq[JsValue]].map { j =>
        val (id, fields) = ((j \ "rejectId").as[String], (j \ "fields").as[Set[String]])
        val had = rejections.getOrElse(id, Set.empty)
        rejections.put(id, had -- fields)
        (had intersect fields).size
      }.sum
      Response(200, deleted.toString)
    case r @ Request("POST", List("api", "v1", "rejection", "delete"), _, _) =>
      Response(200, r.json.as[Seq[String]].map(id => rejections.remove(id).map(_.size).getOrElse(0)).sum.toString)
  }

  /** Runs the rules on one data map, in order, and answers the detail for it. */
  def run(data: Map[String, String], rules: Seq[Rule]): JsObject = {
    var values = data
    var errors = Map.empty[String, String]
    var transformations, validations, unavailableRules = Vector.empty[String]
    rules.foreach {
      case r if unavailable(r.name) || (r.name == "TextTransformation" && r.args.headOption.contains("hours")) =>
        unavailableRules :+= s"${r.name}:${r.args.headOption.getOrElse("")}"
      case Rule("TextValidation", fields, args) =>
        fields.foreach { field =>
          val key = s"TextValidation:${args.headOption.getOrElse("")}:$field"
          validate(values.getOrElse(field, ""), args) match {
            case Some(error) => errors += key -> s"$field $error"; validations :+= s"$key:failed"
            case None => validations :+= s"$key:passed"
          }
        }
      case Rule("TextTransformation", fields, args) =>
        fields.filter(values.contains).foreach { field =>
          val changed = transform(values(field), args)
          if (changed != values(field)) {
            values += field -> changed
            transformations :+= s"TextTransformation:${args.headOption.getOrElse("")}:$field"
          }
        }
      case r => unavailableRules :+= r.name
    }
    Json.obj("value" -> values, "transformations" -> transformations, "validations" -> validations,
      "unavailableRules" -> unavailableRules, "suggestions" -> JsArray(), "errors" -> errors)
  }

  private val patterns = Map(
    "letters" -> """[\p{L} ]*""",
    "number" -> """-?\d+(\.\d+)?""",
    "email" -> """[^@\s]+@[^@\s]+\.[^@\s]+""",
    "url" -> """(https?://)?[\w-]+(\.[\w-]+)+(/\S*)?""",
    // day:open:close, as in 2:9:00:AM:5:00:PM or 2:9:00:17:00, comma separated
    "hours" -> """(?i)[1-7](:\d{1,2}:[0-5]\d(:(am|pm))?){2}(,\s*[1-7](:\d{1,2}:[0-5]\d(:(am|pm))?){2})*""")

  private def title(value: String) = value.split(" ").map(_.toLowerCase.capitalize).mkString(" ")

  /** The error message for a value that fails the validation, or None */
  def validate(value: String, args: Seq[String]): Option[String] = {
    def fails(failed: Boolean, message: String) = if (failed) Some(message) else None
    args match {
      case Seq("required", _*) => fails(value.trim.isEmpty, "is required")
      case Seq("length", op, n, _*) =>
        val length = Try(n.trim.toInt).getOrElse(0)
        op match {
          case "less_than" => fails(value.length >= length, s"must be shorter than $length")
          case "greater_than" => fails(value.length <= length, s"must be longer than $length")
          case _ => fails(value.length != length, s"must be $length long")
        }
      case Seq(kind, _*) if patterns.contains(kind) => fails(!value.matches(patterns(kind)), s"is not $kind")
      case Seq(c @ ("upper" | "lower" | "title"), is, _*) =>
        val cased = c match { case "upper" => value.toUpperCase; case "lower" => value.toLowerCase; case _ => title(value) }
        if (is == "true") fails(cased != value, s"must be $c case") else fails(cased == value, s"must not be $c case")
      case Seq("equals", text, _*) => fails(value != text, s"must equal $text")
      case Seq("contains", text, _*) => fails(!value.contains(text), s"must contain $text")
      case Seq("not_contains", text, _*) => fails(value.contains(text), s"must not contain $text")
      case Seq("match", regex, _*) => fails(!value.matches(regex), s"must match $regex")
      case _ => None
    }
  }

  def transform(value: String, args: Seq[String]): String = args match {
    case Seq("prefix", text, _*) => text + value
    case Seq("suffix", text, _*) => value + text
    case Seq("replace", text, replacement, _*) if text.nonEmpty => value.replace(text, replacement)
    case Seq("overwrite", text, _*) => text
    case Seq("truncate", n, _*) => Try(value.take(n.trim.toInt)).getOrElse(value)
    case Seq("upper", _*) => value.toUpperCase
    case Seq("lower", _*) => value.toLowerCase
    case Seq("title", _*) => title(value)
    case _ => value
  }
}
