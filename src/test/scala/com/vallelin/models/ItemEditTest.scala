/*
 * Checks in-memory edits of Item: patches from the actors package, conflict removal, location
 * saving, metadata appends, and the transformation and validation commands, plus JSON and BSON
 * round trips of those commands. The shared item is immutable and starts with a required error on
 * zip, a USPS suggestion covering zip and city, and three conflicts: two on phone carrying ids and
 * one on zip. That setup lets each test see exactly what an edit clears.
 */
package com.vallelin.models

import com.vallelin.actors.{ Patch, RemoveConflictByField, RemoveConflictById }
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import reactivemongo.bson.BSONDocument

import scala.util.Try

class ItemEditTest {
  private val item = Item(Some("i1"), "ref", Map("name" -> "Cafe", "phone" -> "555", "zip" -> ""),
    errors = Set(Error("TextValidation:required", "zip", "zip is required")),
    suggestions = Set(RuleSuggestion("usps", "AddressSuggestions", Map("zip" -> Seq("78701"), "city" -> Seq("Austin")), true)),
    conflicts = Set(Conflict("phone", "556", "crowd", Some("c1")), Conflict("phone", "557", "crowd", Some("c2")), Conflict("zip", "78701", "crowd")))

  @Test def patchesSetFieldsAndClearWhatTheyResolve(): Unit = {
    // The value " 78701 " is stored trimmed, and a patch for a field the item lacks ("unknown") is
    // ignored rather than added.
    val patched = item.applyPatch(List(Patch("zip", " 78701 "), Patch("unknown", "x")))
    assertEquals(Map("name" -> "Cafe", "phone" -> "555", "zip" -> "78701"), patched.fields)
    // Setting zip clears the zip error, the zip conflict and the zip part of the suggestion; the
    // phone conflicts and the city part stay.
    assertEquals(Set.empty, patched.errors)
    assertEquals(Set("556", "557"), patched.conflicts.map(_.value))
    assertEquals(Set(Map("city" -> Seq("Austin"))), patched.suggestions.map(_.fields))
    // Once its last remaining field (city) is resolved, the suggestion disappears entirely.
    assertEquals(Set.empty, patched.copy(fields = patched.fields + ("city" -> "")).applyPatch(List(Patch("city", "Austin"))).suggestions)
  }

  @Test def patchesTheWorkbenchFields(): Unit = {
    // Keys prefixed with "workbench." set item properties instead of fields; loc is "long,lat"
    // text, and setting it also records the geocode accuracy as MANUAL.
    val patched = item.applyPatch(List(Patch("workbench.verified", "TRUE"), Patch("workbench.loc", "-97.7,30.2"), Patch("workbench.crowdSourceKey", "k")))
    assertTrue(patched.verified)
    assertEquals(Some(Seq(-97.7, 30.2)), patched.loc)
    assertEquals(Some("MANUAL"), patched.metaData.flatMap(_.get(DataType.GEOCODE_ACCURACY)))
    assertEquals(Some("k"), patched.crowdSourceKey)
    // A verified value that is not a boolean, or a loc that is not two numbers, throws
    // IllegalArgumentException.
    assertTrue(Try(item.applyPatch(List(Patch("workbench.verified", "yes")))).failed.get.isInstanceOf[IllegalArgumentException])
    assertTrue(Try(item.applyPatch(List(Patch("workbench.loc", "30.2")))).failed.get.isInstanceOf[IllegalArgumentException])
  }

  @Test def aCrowdSuggestionKeepsTheEarlierPatchesOfTheList(): Unit = {
    // A patch tagged as a crowd suggestion leaves the field untouched and becomes a
    // CrowdSourceSuggestion credited to the given user.
    val patched = item.applyPatch(List(Patch("name", "Cafe Uno"), Patch("phone", "556", Some(Patch.CROWD_SUGGESTION))), "ann")
    assertEquals("Cafe Uno", patched.fields("name"))
    assertEquals("555", patched.fields("phone"))
    assertTrue(patched.suggestions.contains(RuleSuggestion("crowd", "CrowdSourceSuggestion", Map("phone" -> Seq("556")), true, Some("ann"))))
  }

  @Test def removesConflictsSavesLocAndAddsMetaData(): Unit = {
    // Removing by field drops both phone conflicts; removing by id drops only the conflict with id
    // c1.
    assertEquals(Set("zip"), item.removeConflict(RemoveConflictByField("i1", "ann", "phone", "ref")).conflicts.map(_.field))
    assertEquals(Set("557", "78701"), item.removeConflict(RemoveConflictById("i1", "ann", "c1", "ref")).conflicts.map(_.value))

    val located = item.copy(fields = item.fields ++ Map("lat" -> "30.2", "long" -> "-97.7"), loc = Some(Seq(0.0, 0.0)))
    // saveLoc reads lat and long from the named fields and replaces the existing loc with [long,
    // lat].
    assertEquals(Some(Seq(-97.7, 30.2)), located.saveLoc(Some("lat"), Some("long")).loc)
    assertEquals(None, item.saveLoc(Some("lat"), Some("long")).loc)
    // When the item's accuracy is MANUAL, saveLoc must leave the fields as they are.
    val manual = (item ++ (DataType.GEOCODE_ACCURACY -> "MANUAL")).copy(fields = item.fields ++ Map("lat" -> "30.27", "lng" -> "-97.74"))
    assertEquals(manual.fields, manual.saveLoc(Some("lat"), Some("lng")).fields)
    // ++ adds a key to metaData, starting it from None and keeping the keys added earlier.
    assertEquals(Some(Map("a" -> 1, "b" -> 2)), ((item ++ ("a" -> 1)) ++ ("b" -> 2)).metaData)
  }

  @Test def commandsTransformItems(): Unit = {
    // DeleteField takes a comma-separated list of names, and names the item lacks (nope) are
    // skipped.
    assertEquals(Map("name" -> "Cafe"), new DeleteFieldTransformationCommand("DeleteField", Map("fields" -> "phone,zip,nope")).transform(item).fields)
    // Missing arguments raise IllegalStateException, a bad boolean raises
    // IllegalArgumentException, and the plain rule commands raise UnsupportedOperationException.
    assertTrue(Try(new DeleteFieldTransformationCommand("DeleteField", Map.empty).transform(item)).failed.get.isInstanceOf[IllegalStateException])
    assertTrue(new SetVerificationCommand("SetVerification", Map("verified" -> "true")).transform(item).verified)
    assertTrue(Try(new SetVerificationCommand("SetVerification", Map("verified" -> "yes")).transform(item)).failed.get.isInstanceOf[IllegalArgumentException])
    assertTrue(Try(new SetVerificationCommand("SetVerification", Map.empty).transform(item)).failed.get.isInstanceOf[IllegalStateException])
    assertTrue(Try(new RuleTransformationCommand("Prefix", Map.empty).transform(item)).failed.get.isInstanceOf[UnsupportedOperationException])
    assertTrue(Try(new RuleValidationCommand("RequiredField", Map.empty).validate(item)).failed.get.isInstanceOf[UnsupportedOperationException])
  }

  @Test def commandsReadBackFromJsonAndBson(): Unit = {
    val command = TransformationCommand("Prefix", Map("field" -> "name", "text" -> "The "))
    assertEquals(command, Json.toJson(command).as[TransformationCommand])
    assertEquals(command, TransformationCommand.bsonReader.read(TransformationCommand.bsonWriter.write(command)))
    // Reading an empty BSON document yields an empty name and empty args instead of failing.
    assertEquals(TransformationCommand("", Map.empty), TransformationCommand.bsonReader.read(BSONDocument.empty))
    val validation = ValidationCommand("RequiredField", Map("field" -> "zip"))
    assertEquals(validation, Json.toJson(validation).as[ValidationCommand])
  }
}
