package com.vallelin.actors

import com.vallelin.models._
import play.api.libs.iteratee.Enumerator
import reactivemongo.bson.BSONObjectID
import scala.concurrent.Future
  import scala.concurrent.ExecutionContext.Implicits._

/**
 * @param collectionId the id of the collection
 * @param fileId the name of the final exported file
 * @param size the number of items
 * @param user the id of the user requesting the items
 * @param enum the Enumerator which streams the items
 * @param templateId the id of the export template
 * @param `type` the type of operation
 * @param id a unique identifier for this message
 */
case class ConsumeExportFile(collectionId: String, fileId: String, size: Int, user: String,
                             enum: Enumerator[ExportResult], templateId: String,
                             close: (String, String) => Future[ExportResult],
                             `type`: String = "export", id: String = BSONObjectID.generate.stringify) extends ConsumeOperation
