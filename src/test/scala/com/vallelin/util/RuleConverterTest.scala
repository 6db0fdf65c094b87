/*
 * Pins down RuleConverter's mappings. Validation commands become a PlanRule with the engine's rule
 * name, field list and args, and transformation commands become a FieldRule whose ${...} templates
 * are filled from an item. Unknown names, operators and options must fail, and command names must
 * survive a round trip through engine names.
 */
package com.vallelin.util

import com.vallelin.models.{ FieldRule, Item, PlanRule, TransformationCommand, ValidationCommand }
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class RuleConverterTest {
  private def validation(name: String, args: (String, String)*) = RuleConverter(ValidationCommand(name, args.toMap))
  private def text(args: String*) = PlanRule("TextValidation", Some(Seq("f")), args)

  @Test def convertsEachValidationCommand(): Unit = {
    assertEquals(text("required"), validation("RequiredField", "field" -> "f").get)
    assertEquals(text("length", "less_than", "5"), validation("FieldLength", "field" -> "f", "operator" -> "less_than", "text" -> "5").get)
    assertEquals(text("email"), validation("DataType", "field" -> "f", "text" -> "email").get)
    // The is_not operator becomes a "false" arg after the case name.
    assertEquals(text("title", "false"), validation("TypeCase", "field" -> "f", "operator" -> "is_not", "text" -> "title").get)
    // does_not_contain maps to the engine's not_contains, while contains keeps its name.
    assertEquals(text("not_contains", "x"), validation("ValueMatch", "field" -> "f", "operator" -> "does_not_contain", "text" -> "x").get)
    assertEquals(text("contains", "x"), validation("ValueMatch", "field" -> "f", "operator" -> "contains", "text" -> "x").get)
    // Address parts go by position into six slots, street first and city third, with missing parts
    // as empty strings. Args stay empty.
    assertEquals(PlanRule("AddressSuggestions", Some(Seq("s", "", "c", "", "", "")), Seq()), validation("AddressSuggestions", "street" -> "s", "city" -> "c").get)
    // The geocoder and the latitude and longitude field names go into args, and the address goes
    // into five positional slots.
    assertEquals(PlanRule("GeocodeTransformation", Some(Seq("s", "", "", "", "")), Seq("google", "la", "lo")),
      validation("Geocode", "street" -> "s", "geocoder" -> "google", "latitudeField" -> "la", "longitudeField" -> "lo").get)
    // UrlStatusCode gets "200" as its arg even though none is given.
    assertEquals(PlanRule("UrlStatusCodeValidation", Some(Seq("f")), Seq("200")), validation("UrlStatusCode", "field" -> "f").get)
    assertEquals(Seq(FieldRule("TextValidation", Seq("required"), Some(Seq("f")))), RuleConverter(Seq(ValidationCommand("RequiredField", Map("field" -> "f")))).get)
  }

  @Test def refusesUnsupportedOperatorsOptionsAndNames(): Unit = {
    assertTrue(validation("FieldLength", "operator" -> "about").failed.get.isInstanceOf[UnsupportedOperationException])
    assertTrue(validation("DataType", "text" -> "colour").isFailure)
    assertTrue(validation("TypeCase", "text" -> "upper").isFailure)
    assertTrue(validation("ValueMatch", "operator" -> "like").isFailure)
    assertTrue(validation("Nope").failed.get.isInstanceOf[NoSuchElementException])
    // One bad command in a sequence fails the whole conversion, and with IllegalStateException
    // rather than the NoSuchElementException of a single unknown name.
    assertTrue(RuleConverter(Seq(ValidationCommand("RequiredField", Map()), ValidationCommand("Nope", Map()))).failed.get.isInstanceOf[IllegalStateException])
    // Prefix fails when no item is given, while the last check below converts Geocode without an
    // item.
    assertTrue(RuleConverter(TransformationCommand("Prefix", Map())).isFailure)
  }

  @Test def convertsTransformationsFillingTemplatesFromTheItem(): Unit = {
    // loc is read as longitude then latitude, so the replace case below gives 30.2,-97.7.
    val item = Item(Some("i1"), "ref1", Map("name" -> "Cafe", "city" -> "Austin"), loc = Some(Seq(-97.7, 30.2)))
    def field(name: String, args: (String, String)*) = RuleConverter(TransformationCommand(name, args.toMap), item).get
    assertEquals(FieldRule("TextTransformation", Seq("prefix", "Cafe of Austin "), Some(Seq("name"))),
      field("Prefix", "field" -> "name", "text" -> "${fields.name} of ${fields.city} "))
    assertEquals(FieldRule("TextTransformation", Seq("suffix", " ref1"), Some(Seq("name"))), field("Suffix", "field" -> "name", "text" -> " ${refId}"))
    assertEquals(FieldRule("TextTransformation", Seq("replace", "a", "30.2,-97.7"), Some(Seq("name"))),
      field("Replace", "field" -> "name", "text" -> "a", "replace" -> "${loc.latitude},${loc.longitude}"))
    // A template naming a field the item lacks fills in as empty, which leaves "x".
    assertEquals(FieldRule("TextTransformation", Seq("overwrite", "x"), Some(Seq("name"))), field("Overwrite", "field" -> "name", "text" -> "x${fields.nope}"))
    // Truncate with no text gives length "0".
    assertEquals(FieldRule("TextTransformation", Seq("truncate", "0"), Some(Seq("name"))), field("Truncate", "field" -> "name"))
    // With an item, Geocode's fields gain "US" as the fifth slot, bing is the default geocoder,
    // and the latitude and longitude names become args.
    assertEquals(FieldRule("GeocodeTransformation", Seq("bing", "la", "lo"), Some(Seq("s", "c", "st", "p", "US"))),
      field("Geocode", "street" -> "s", "city" -> "c", "state" -> "st", "postal" -> "p", "latitude" -> "la", "longitude" -> "lo"))
    assertTrue(RuleConverter(TransformationCommand("ChangeCase", Map("field" -> "name")), item).failed.get.isInstanceOf[IllegalArgumentException])
    // With an item, a street alone is refused. Without an item, even an empty Geocode converts,
    // with empty slots.
    assertTrue(RuleConverter(TransformationCommand("Geocode", Map("street" -> "s")), item).isFailure)
    assertEquals(PlanRule("GeocodeTransformation", Some(Seq("", "", "", "", "")), Seq("bing")), RuleConverter(TransformationCommand("Geocode", Map())).get)
  }

  @Test def mapsEngineNamesToCommandNamesAndBack(): Unit = {
    val names = Seq("FieldLength", "TypeCase:upper", "RequiredField", "ValueMatch:not_contains", "DataType:hours")
    // These command names, with or without an option suffix, come back unchanged from the engine
    // name.
    assertEquals(names, names.map(n => RuleConverter(RuleConverter.toRuleEngineName(n))))
    assertEquals("UrlStatusCode", RuleConverter(RuleConverter.toRuleEngineName("UrlStatusCode")))
    // An engine name with no command counterpart throws NoSuchElementException, and an unknown
    // command name also fails going the other way.
    assertTrue(Try(RuleConverter("GeocodeTransformation:bing")).failed.get.isInstanceOf[NoSuchElementException])
    assertTrue(Try(RuleConverter.toRuleEngineName("Nope")).isFailure)
  }
}
