/*
 * Fills `${name}` placeholders in a template with values from an item serialized to JSON by
 * `Item.itemWriter`. Each dotted name becomes a JSON path, and the picked values are keyed back by
 * their dotted names. `loc.latitude` and `loc.longitude` are read straight from `item.loc`.
 * Unresolved names become empty strings.
 */
package com.vallelin.util

import com.vallelin.models.Item
import play.api.Logger
import play.api.libs.json._

object TemplateEngine {

  private val parseRegEx = """\$\{(.*?)\}""".r
  private val log = Logger(this.getClass)

  def apply(text: Option[String], item: Item): String = {
    applyJson(text, item)
  }

  def applyJson(text: Option[String], item: Item): String = {
    val json = Json.toJson(item)(Item.itemWriter)

    val fields = parseRegEx.findAllIn(text.getOrElse("")).toList.map(removeSyntax(_))

    val jsResults: List[JsResult[JsValue]] = fields map { f =>
      // For example, "fields.a.b" becomes the path \ "fields" \ "a" \ "b".
      val jsPath = f.split("\\.").foldLeft(JsPath(List.empty))((jPath, next) => jPath \ next)
      val transformer: Reads[JsValue] = jsPath.json.pick
      json.transform(transformer)
    }

    val valuesMap = jsResults.map {
      case JsSuccess(text, jsPath) =>
        // replace all / with . to get the dotted path
        val raw = jsPath.toString().substring(1, jsPath.toString().length)
        val path = if(raw.startsWith("fields")){
          // handle the multi key field path e.g. fields/foo/bar/baz -> fields.foo/bar/baz
          raw.replaceFirst("/", ".")
        } else {
          raw.replace("/", ".")
        }
        (path, text.toString().replace("\"", "")) // strip the quotes from the json value
      case JsError(errors) =>
        log.debug(s"Errors finding the path on the json - $errors")
        ("", "")
    }.toMap

    val references = fields map {
      case ref if ref.startsWith("loc.") => {
        ref match {
          // Index 1 of `loc` is taken as latitude and the head as longitude.
          case "loc.latitude" => (ref, item.loc.map { loc =>
            loc.toList(1).toString()
          }.orElse(Some("")))
          case "loc.longitude" => (ref, item.loc.map { loc =>
            loc.toList.head.toString()
          }.orElse(Some("")))
          case _ => (ref, valuesMap.get(ref).orElse(Some("")))
        }
      }
      case ref if ref.startsWith("fields.") => {
        val itemField = ref.substring("fields.".length, ref.length)
        (ref, valuesMap.get(s"fields.$itemField").orElse(Some("")))
      }
      case ref: String => {
        (ref, valuesMap.get(ref).orElse(Some("")))
      }
    }

    var replacedText = text.getOrElse("")
    text map { t =>
      references map { kv =>
        kv._2 map { ref =>
          // `replace` substitutes every occurrence of the placeholder.
          replacedText = replacedText.replace("${%s}".format(kv._1), ref)
        }
      }
    }

    replacedText
  }

  def removeSyntax(arg: String): String =
    // Strips every `$`, `{` and `}`, including any inside the name.
    arg.replace("$", "").replace("{", "").replace("}", "")
}
