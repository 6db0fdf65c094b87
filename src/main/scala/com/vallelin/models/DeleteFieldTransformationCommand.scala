package com.vallelin.models

import com.vallelin.util.MongoUtil

/**
 * Remove the fields specified.
 * The "fields" argument is a comma-separated list of field names.
 */
class DeleteFieldTransformationCommand(name: String, arguments: Map[String, String]) extends TransformationCommand(name, arguments) {
    /**
     * A def, so a missing argument throws on each transform call.
     */
    def fields = arguments.getOrElse("fields", throw new IllegalStateException(s"Must pass the fields to delete."))

    override def transform(item: Item): Item = {

      val remove = fields.split(",")
      // Removal works on the decoded keys. Names not present are ignored by --.
      val newFields = MongoUtil.decodeDotNotation(item.fields) -- remove
      val encodedFields = MongoUtil.encodeDotNotation(newFields)
      item.copy(fields = encodedFields)
    }

}
