/*
 * Translates named commands, each a name with a string argument map, into rule objects that give a
 * rule engine a rule name, its arguments and the columns it reads, and maps validation names
 * between the command form and the engine form. Validation commands go through the single-command
 * overload, and the sequence overload reuses it and repackages each result as a FieldRule.
 * Transformations have two overloads: one without a row, which knows only Geocode, and one that
 * takes a row for text templating. There is no shared state; conversions wrap their work in Try so
 * thrown errors become Failure, while the two name-mapping methods throw directly.
 */
package com.vallelin.util

import java.util.NoSuchElementException

import com.vallelin.models.{FieldRule, PlanRule, TransformationCommand, _}

import scala.util.{Failure, Success, Try}

/**
  * Converts the validation and transformation commands being passed to the ruleengine,
  * as well as the errors encountered during the execution of the ruleengine.
  */
object RuleConverter {
  /**
    * Converts a validation command being passed to the ruleengine.
    *
    * @param ruleCommand The validation command.
    * @return A [[PlanRule]] that the RuleEngine will understand.
    */
  def apply(ruleCommand: ValidationCommand): Try[PlanRule] = Try {
    // The command name picks the engine rule; an absent "field" argument becomes an empty string
    // rather than an error.
    ruleCommand.name match {
      case "RequiredField" =>
        val field = ruleCommand.arguments.getOrElse("field", "")
        PlanRule(rule = "TextValidation",
          args = Seq("required"),
          fields = Some(Seq(field))
        )
      // Example: field "name", operator "less_than", text "10" gives args Seq("length",
      // "less_than", "10") on Seq("name").
      case "FieldLength" =>
        val field = ruleCommand.arguments.getOrElse("field", "")
        val supportedOperations = List("less_than", "greater_than", "equal_to")
        val operation = ruleCommand.arguments.getOrElse("operator", "")
        // The operator is checked before any rule is built, so an unknown or absent operator ends
        // in Failure; the length text is passed on unchecked.
        if (!supportedOperations.contains(operation)) {
          throw new UnsupportedOperationException(s"Option \'${operation}\' not supported for data type rule.")
        }
        val length = ruleCommand.arguments.getOrElse("text", "")
        PlanRule(rule = "TextValidation",
          args = Seq("length", operation, length),
          fields = Some(Seq(field))
        )
      case "DataType" =>
        // Only these five type names pass; "email", for instance, gives args Seq("email") on the
        // chosen field.
        val supportedDataTypes = List("letters", "number", "email", "url", "hours")
        val field = ruleCommand.arguments.getOrElse("field", "")
        val option = ruleCommand.arguments.getOrElse("text", "")
        if (!supportedDataTypes.contains(option)) {
          throw new UnsupportedOperationException(s"Option \'${option}\' not supported for data type rule.")
        }
        PlanRule(rule = "TextValidation",
          args = Seq(option),
          fields = Some(Seq(field))
        )
      case "TypeCase" =>
        val supportedOperators = List("is", "is_not")
        val supportedOptions = List("upper", "lower", "title")
        val field = ruleCommand.arguments.getOrElse("field", "")
        // The operator is turned into a boolean string: "is" becomes "true" and "is_not" becomes
        // "false"; a missing operator key throws through getOrElse, an unknown one throws inside
        // the map.
        val operator = ruleCommand.arguments.get("operator").map(op => {
          val found = supportedOperators.find(_ == op)
          found match {
            case Some("is") => "true"
            case Some("is_not") => "false"
            case _ => throw new UnsupportedOperationException(s"Operator \'${op}\' not supported for type case rule.")
          }
        }).getOrElse(throw new UnsupportedOperationException("Operator not found for type case rule."))
        val option = ruleCommand.arguments.getOrElse("text", "")
        if (!supportedOptions.contains(option)) {
          throw new UnsupportedOperationException(s"Option \'${option}\' not supported for data type rule.")
        }
        // Example: text "upper" with operator "is_not" gives args Seq("upper", "false").
        PlanRule(rule = "TextValidation",
          args = Seq(option, operator),
          fields = Some(Seq(field))
        )
      case "ValueMatch" =>
        val supportedOperators = List("equals", "contains", "does_not_contain", "regex")
        val field = ruleCommand.arguments.getOrElse("field", "")
        // Command operators are renamed to engine terms: "does_not_contain" becomes "not_contains"
        // and "regex" becomes "match", while "equals" and "contains" stay as they are.
        val option = ruleCommand.arguments.get("operator").map(op => {
          val found = supportedOperators.find(_ == op)
          found match {
            case Some("equals") => "equals"
            case Some("contains") => "contains"
            case Some("does_not_contain") => "not_contains"
            case Some("regex") => "match"
            case _ => throw new UnsupportedOperationException(s"Operator \'${op}\' not supported for value match rule.")
          }
        }).getOrElse(throw new UnsupportedOperationException(s"Operator not found for value match rule."))
        // The compared value is not checked and may be an empty string when "text" is absent.
        val value = ruleCommand.arguments.getOrElse("text", "")
        PlanRule(rule = "TextValidation",
          args = Seq(option, value),
          fields = Some(Seq(field))
        )
      case "AddressSuggestions" =>
        val street = ruleCommand.arguments.getOrElse("street", "")
        val street2 = ruleCommand.arguments.getOrElse("street2", "")
        val city = ruleCommand.arguments.getOrElse("city", "")
        val state = ruleCommand.arguments.getOrElse("state", "")
        val postal = ruleCommand.arguments.getOrElse("postal", "")
        val country = ruleCommand.arguments.getOrElse("country", "")
        // The six address columns are positional, so absent arguments stay as empty strings to
        // keep each later column in its slot.
        PlanRule(
          rule = "AddressSuggestions",
          args = Seq.empty,
          fields = Some(Seq(street, street2, city, state, postal, country)))
      case "Geocode" =>
        val street = ruleCommand.arguments.getOrElse("street", "")
        val city = ruleCommand.arguments.getOrElse("city", "")
        val state = ruleCommand.arguments.getOrElse("state", "")
        val postal = ruleCommand.arguments.getOrElse("postal", "")
        val country = ruleCommand.arguments.getOrElse("country", "")
        val geocoder = ruleCommand.arguments.getOrElse("geocoder", "bing")
        val latField = ruleCommand.arguments.get("latitudeField")
        val longField = ruleCommand.arguments.get("longitudeField")
        // Output columns are passed only when both are given; latitudeField "lat" and
        // longitudeField "lng" give Seq(geocoder, "lat", "lng"), while only one of them gives
        // Seq(geocoder).
        val args = if (latField.isDefined && longField.isDefined) Seq(geocoder, latField.get, longField.get) else Seq(geocoder)
        PlanRule(
          rule = "GeocodeTransformation",
          args = args,
          fields = Some(Seq(street, city, state, postal, country)))
      case "UrlStatusCode" =>
        val field = ruleCommand.arguments.getOrElse("field", "")
        // With no "text" argument the expected status code defaults to "200".
        val text = ruleCommand.arguments.getOrElse("text", "200")
        PlanRule(rule = "UrlStatusCodeValidation",
          args = Seq(text),
          fields = Some(Seq(field)))
      case _ =>
        throw new NoSuchElementException(s"Validation with name ${ruleCommand.name} does not exists.")
    }
  }

  /**
    * Converts a list of validation commands being passed to the ruleengine.
    *
    * @param commands A list of validation commands.
    * @return Tries to be a list of [[FieldRule]] that the RuleEngine will understand.
    */
  def apply(commands: Seq[ValidationCommand]): Try[Seq[FieldRule]] = Try {
    // Every command is converted first; the first Failure in order then throws, so the outer Try
    // yields one Failure that names the cause, and no partial list is returned.
    commands.map(c => RuleConverter(c)).map {
      case Success(planRule) => FieldRule(planRule.rule, planRule.args, planRule.fields)
      case Failure(t) => throw new IllegalStateException("Unable to convert validation command. (" + t + ")")
    }
  }

  /**
    * Converts a transformation command being passed to the ruleengine.
    *
    * @param transform The transformation command.
    * @return A [[PlanRule]] that the RuleEngine will understand.
    */
  def apply(transform: TransformationCommand): Try[PlanRule] = Try {
    // Row-independent transformation conversion, which builds the same Geocode rule as the
    // validation overload with the same defaults and column order.
    transform.name match {
      case "Geocode" =>
        val street = transform.arguments.getOrElse("street", "")
        val city = transform.arguments.getOrElse("city", "")
        val state = transform.arguments.getOrElse("state", "")
        val postal = transform.arguments.getOrElse("postal", "")
        val country = transform.arguments.getOrElse("country", "")
        val geocoder = transform.arguments.getOrElse("geocoder", "bing")
        val latField = transform.arguments.get("latitudeField")
        val longField = transform.arguments.get("longitudeField")
        val args = if (latField.isDefined && longField.isDefined) Seq(geocoder, latField.get, longField.get) else Seq(geocoder)
        PlanRule(
          rule = "GeocodeTransformation",
          args = args,
          fields = Some(Seq(street, city, state, postal, country)))
      case _ =>
        throw new NoSuchElementException(s"Transformation with name ${transform.name} does not exists.")
    }
  }

  /**
    * Converts a transformation command being passed to the ruleengine.
    *
    * @param transform The transformation command.
    * @param item A single row of the dataset.
    * @return A [[FieldRule]] that the RuleEngine will understand.
    */
  def apply(transform: TransformationCommand, item: Item): Try[FieldRule] = Try {
    // Row-aware conversion: template arguments are resolved against the given row, so the same
    // command can give different rule arguments for each row.
    transform.name match {
      case "ChangeCase" =>
        val field = transform.arguments.getOrElse("field", "")
        // The throw is the by-name default of getOrElse, so it runs only when "text" is missing,
        // and the outer Try turns it into Failure.
        val conversion = transform.arguments.getOrElse("text", throw new IllegalArgumentException("Need to define an argument."))
        FieldRule(name = "TextTransformation",
          args = Seq(conversion),
          Some(Seq(field))
        )
      case "Prefix" =>
        // The optional "text" argument is handed with the row to TemplateEngine, whose result
        // becomes the prefix argument.
        val text = TemplateEngine(transform.arguments.get("text"), item)
        val field = transform.arguments.getOrElse("field", "")
        FieldRule(name = "TextTransformation",
          args = Seq("prefix", text),
          Some(Seq(field))
        )
      case "Suffix" =>
        val text = TemplateEngine(transform.arguments.get("text"), item)
        val field = transform.arguments.getOrElse("field", "")
        FieldRule(name = "TextTransformation",
          args = Seq("suffix", text),
          Some(Seq(field))
        )
      case "Replace" =>
        val text = TemplateEngine(transform.arguments.get("text"), item)
        // Both the searched text and its replacement go through the template step, and args keep
        // the order "replace", searched, replacement.
        val replace = TemplateEngine(transform.arguments.get("replace"), item)
        val field = transform.arguments.getOrElse("field", "")
        FieldRule(name = "TextTransformation",
          args = Seq("replace", text, replace),
          Some(Seq(field))
        )
      case "Overwrite" =>
        val text = TemplateEngine(transform.arguments.get("text"), item)
        val field = transform.arguments.getOrElse("field", "")
        FieldRule(name = "TextTransformation",
          args = Seq("overwrite", text),
          Some(Seq(field))
        )
      case "Truncate" =>
        // With no "text" argument the truncation length defaults to "0".
        val text =  transform.arguments.getOrElse("text", "0")
        val field = transform.arguments.getOrElse("field", "")
        FieldRule(name = "TextTransformation",
          args = Seq("truncate", text),
          Some(Seq(field))
        )
      case "AbbreviateRegion" =>
        val state = transform.arguments.getOrElse("state", "")
        val country = transform.arguments.getOrElse("country", "")
        // State comes before country in the column list, which is positional.
        FieldRule(name = "AddressTransformation",
          args = Seq("abbreviate_region"),
          Some(Seq(state, country))
        )
      case "Phone" =>
        val phone =  transform.arguments.getOrElse("phone", "")
        val country = transform.arguments.getOrElse("country", "")
        // No rule arguments; the phone column comes first and the country column second.
        FieldRule(name = "PhoneTransformation",
          args = Seq.empty,
          Some(Seq(phone, country))
        )
      case "Hoop" =>
        val day =  transform.arguments.getOrElse("day", "")
        val hours = transform.arguments.getOrElse("hours", "")
        val field = transform.arguments.getOrElse("field", "")
        FieldRule(name = "TextTransformation",
          args = Seq("hours", day, hours),
          Some(Seq(field))
        )
      case "Geocode" =>
        // Map apply throws NoSuchElementException for a missing key, so street, city, state,
        // postal, "latitude" and "longitude" are required here and a missing one gives Failure;
        // only country ("US") and geocoder have defaults.
        val street = transform.arguments("street")
        val city = transform.arguments("city")
        val state = transform.arguments("state")
        val postal = transform.arguments("postal")
        val country = transform.arguments.getOrElse("country", "US")
        val latField = transform.arguments("latitude")
        val longField = transform.arguments("longitude")
        val geocoder = transform.arguments.getOrElse("geocoder", "bing")
        FieldRule(
          name = "GeocodeTransformation",
          args = Seq(geocoder, latField, longField),
          Some(Seq(street, city, state, postal, country)))
      case "StandardHours" =>
        val field = transform.arguments.getOrElse("field", "")
        val format = transform.arguments.getOrElse("text", "")
        // Format and close are passed in that order and both default to an empty string.
        val close = transform.arguments.getOrElse("close", "")
        FieldRule(name = "StandardHoursTransformation",
          args = Seq(format, close),
          Some(Seq(field))
        )
      // Names not matched above, including validation-only names, end in Failure.
      case _ =>
        throw new NoSuchElementException(s"Transformation with name ${transform.name} does not exists.")
    }
  }

  /**
    * Gives the name of the validation command from the name used by the Rule Engine.
    *
    * @param ruleError The name of the validation in the Rule Engine.
    * @return The name of the validation command.
    */
  def apply(ruleError: String): String = {
    // Example: "TextValidation:length" splits into "TextValidation" and "length", which maps to
    // "FieldLength"; "TextValidation:upper" maps to "TypeCase:upper".
    val pair = ruleError.split(":")
    pair(0) match {
      case "TextValidation" => pair(1) match {
        case "length" => "FieldLength"
        case "upper" => "TypeCase:upper"
        case "lower" => "TypeCase:lower"
        case "title" => "TypeCase:title"
        case "required" => "RequiredField"
        case "match" => "ValueMatch:match"
        case "equals" => "ValueMatch:equals"
        case "not_contains" => "ValueMatch:not_contains"
        case "contains" => "ValueMatch:contains"
        case "letters" => "DataType:letters"
        case "number" => "DataType:number"
        case "email" => "DataType:email"
        case "url" => "DataType:url"
        case "hours" => "DataType:hours"
      }
      // For this rule only the part before the colon is read, so any suffix is ignored.
      case "UrlStatusCodeValidation" => "UrlStatusCode"
      case name => throw new NoSuchElementException(s"Validation with name ${name} does not exists.")
    }
  }

  /**
    * Gives the name of the validation in the Rule Engine from the name of the validation command.
    *
    * @param ruleError The name of the validation command.
    * @return The name of the validation in the Rule Engine.
    */
  def toRuleEngineName(ruleError: String): String = ruleError match {
    // Inverse of the string apply overload: each command name gets the engine prefix, so
    // "TypeCase:title" becomes "TextValidation:title".
    case "FieldLength" => "TextValidation:length"
    case "TypeCase:upper" => "TextValidation:upper"
    case "TypeCase:lower" => "TextValidation:lower"
    case "TypeCase:title" => "TextValidation:title"
    case "RequiredField" => "TextValidation:required"
    case "ValueMatch:match" => "TextValidation:match"
    case "ValueMatch:equals" => "TextValidation:equals"
    case "ValueMatch:contains" => "TextValidation:contains"
    case "ValueMatch:not_contains" => "TextValidation:not_contains"
    case "DataType:letters" => "TextValidation:letters"
    case "DataType:number" => "TextValidation:number"
    case "DataType:email" => "TextValidation:email"
    case "DataType:url" => "TextValidation:url"
    case "DataType:hours" => "TextValidation:hours"
    // The added ":urlStatusCode" suffix is dropped again by the string apply overload, which reads
    // only "UrlStatusCodeValidation", so the round trip returns "UrlStatusCode".
    case "UrlStatusCode" => "UrlStatusCodeValidation:urlStatusCode"
    case name => throw new NoSuchElementException(s"Validation with name ${name} does not exists.")
  }
}
