package com.vallelin.models

/**
 * Add the fields specified unless already present.
 * The "fields" argument is a comma-separated list of field names.
 */
class AddFieldTransformationCommand(name: String, arguments: Map[String, String]) extends TransformationCommand(name, arguments) {
    val fieldsDefault = ""

    def fields = arguments.getOrElse("fields", fieldsDefault)

    override def transform(item: Item): Item = {
      // Names are not trimmed. An empty argument yields one empty field name.
      val add = fields.split(",")
      (item /: add) {
        (result, field) => item.fields.get(field) match {
          case Some(_) => result
          case None => result.copy(fields = (result.fields + (field -> "")))
        }
      }
    }
}
