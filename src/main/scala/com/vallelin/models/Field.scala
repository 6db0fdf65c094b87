/*
 * Models a field by its keys, untyped data values, an optional type and optional named rules.
 */
package com.vallelin.models

case class Field(keys: Seq[String] = Seq.empty,
                 data: Map[String, Any],
                 `type`: Option[String]=None,
                 rules: Option[Seq[FieldRule]] = None)

/**
 * Each rule carries string arguments and may name other fields.
 */
case class FieldRule(name: String, args: Seq[String] = Seq.empty, fields: Option[Seq[String]] = None)
