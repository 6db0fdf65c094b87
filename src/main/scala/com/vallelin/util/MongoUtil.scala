package com.vallelin.util

import com.vallelin.models.{Collection, Item}

import scala.collection.immutable.ListMap

/**
  * A helper to work with MongoDB related operations
  */
object MongoUtil {

  /**
   * MongoDB reads a dot in a field name as a path into a nested document, so every name-bearing
   * part of the collection is rewritten before storage. decodeDotNotation must cover the same
   * fields.
   */
  def encodeDotNotation(collection: Collection): Collection = {
    collection.copy(
      fieldMapping = encodeDotNotation(collection.fieldMapping),
      serviceMapping = encodeDotNotation(collection.serviceMapping),
      searchFields = collection.searchFields.map(encodeDotNotation),
      conflictMapping = encodeDotNotation(collection.conflictMapping),
      resultsFragment = encodeDotNotation(collection.resultsFragment),
      duplicateFields = collection.duplicateFields.map(encodeDotNotation)
    )
  }

  def decodeDotNotation(collection: Collection): Collection = {
    collection.copy(
      fieldMapping = decodeDotNotation(collection.fieldMapping),
      serviceMapping = decodeDotNotation(collection.serviceMapping),
      searchFields = collection.searchFields.map(decodeDotNotation),
      conflictMapping = decodeDotNotation(collection.conflictMapping),
      resultsFragment = decodeDotNotation(collection.resultsFragment),
      duplicateFields = collection.duplicateFields.map(decodeDotNotation)
    )
  }

  def encodeDotNotation(item: Item): Item = {
    item.copy(fields = encodeDotNotation(item.fields))
  }

  def decodeDotNotation(item: Item): Item = {
    item.copy(fields = decodeDotNotation(item.fields))
  }

  /**
   * Every dot is replaced, e.g. "address.city" becomes "address．city".
   */
  def encodeDotNotation(field: String): String = field.replace(".", "．") // replace dot with a full width dot

  def decodeDotNotation(field: String): String = field.replace("．", ".") // replace back a full width dot with dot

  def encodeDotNotation(fields: scala.collection.immutable.Map[String, String]): scala.collection.immutable.Map[String, String] = {
    // Only keys are rewritten and values keep their dots. Keys that differ only by a dot versus a
    // full-width dot collapse to one entry, and the later one in iteration wins.
    fields.foldLeft(Map.empty[String, String])((map, kv) => map + (kv._1.replace(".", "．") -> kv._2)) // replace dot with a full width dot
  }

  def encodeDotNotationM(fields: scala.collection.immutable.Map[String, Seq[String]]): scala.collection.immutable.Map[String, Seq[String]] = {
    fields.foldLeft(Map.empty[String, Seq[String]])((map, kv) => map + (kv._1.replace(".", "．") -> kv._2)) // replace dot with a full width dot
  }

  def decodeDotNotation(fields: scala.collection.immutable.Map[String, String]): scala.collection.immutable.Map[String, String] = {
    // A key that already held a full-width dot before encoding comes back with an ASCII dot, so
    // decoding is not an exact inverse there.
    fields.foldLeft(Map.empty[String, String])((map, kv) => map + (kv._1.replace("．", ".") -> kv._2)) // replace back a full width dot with dot
  }

  def decodeDotNotationM(fields: scala.collection.immutable.Map[String, Seq[String]]): scala.collection.immutable.Map[String, Seq[String]] = {
    fields.foldLeft(Map.empty[String, Seq[String]])((map, kv) => map + (kv._1.replace("．", ".") -> kv._2)) // replace back a full width dot with dot
  }

  def encodeDotNotation(fields: scala.collection.immutable.ListMap[String, String]): scala.collection.immutable.ListMap[String, String] = {
    fields.foldLeft(ListMap.empty[String, String])((map, kv) => map + (kv._1.replace(".", "．") -> kv._2)) // replace dot with a full width dot
  }

  def decodeDotNotation(fields: scala.collection.immutable.ListMap[String, String]): scala.collection.immutable.ListMap[String, String] = {
    fields.foldLeft(ListMap.empty[String, String])((map, kv) => map + (kv._1.replace("．", ".") -> kv._2)) // replace back a full width dot with dot
  }

  def decodeDotNotationMap(fields: scala.collection.immutable.Map[String, Seq[String]]): scala.collection.immutable.Map[String, Seq[String]] = {
    fields.foldLeft(Map.empty[String, Seq[String]])((map, kv) => map + (kv._1.replace("．", ".") -> kv._2)) // replace back a full width dot with dot
  }

  // distance in kilometers divided by the earth's radius in kilometers
  def convertToRadian(kiloMeters: Int) = {
    // Int divided by a Double literal yields a Double, e.g. 10 km gives about 0.001568.
    kiloMeters / 6378.1
  }
}
