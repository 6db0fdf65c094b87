package com.vallelin.models

import com.vallelin.exceptions.NotFoundException
import com.vallelin.ops.AuditOps
import org.joda.time.DateTime
import play.api.libs.json.Json
import com.vallelin.util.TemplateEngine
import play.api.libs.ws.WSClient
import scala.collection.immutable.ListMap
import scala.concurrent.Future
import play.api.{Logger, Configuration}
import scala.util.{Failure, Success, Try}
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Performs all the work for communicating and doing work for the listing data.
 *
 */
class MappingTask(implicit val conf: Configuration, ningClient: WSClient, auditOps: AuditOps) {

  val log = Logger(this.getClass.getCanonicalName)
  /**
   * Defaults to "dev" when runtimeEnvironment is not set. This value is stamped on every audit
   * record.
   */
  val env = conf.getString("runtimeEnvironment").getOrElse("dev")

  /**
   * Creates a new template to be persisted for the list of items
   *
   * @param feature the name of the collection
   * @param mapping the mapping that contains the custom mapping between third party column name -> Placeable column name
   * @param fileOptions the fileOptions to persist based on a workbench export
   * @return a future of the id string
   */
  def createTemplate(feature: String, mapping: ListMap[String, String], fileOptions: Option[FileOptions] = None): Future[String] = {
    val createTemplate = new CreateTemplate()
    //provide a way to override the default mapping
    val requiredJson = Json.obj(
      "exportName" -> feature,
      "template" -> Collection.listMapFormat.writes(mapping)
    )
    // With no fileOptions, only exportName and template are sent.
    val json = fileOptions.map(options => Json.obj("fileOptions" -> options) ++ requiredJson).getOrElse(requiredJson)
    // A response without a string "id" throws JsResultException, which fails the Future.
    createTemplate(feature).post(json).map(resp => (resp.json \ "id").as[String])
  }

  /**
   * Retrieves a template for the template id
   *
   * @param templateId the id to retrieve
   * @return the map of string, string of the template
   */
  def getTemplate(templateId: String): Future[Map[String, String]] = {
    val query = new TemplateQuery()
    query(templateId).get().map { resp =>
      val json = resp.json
      // as[Map[String, String]] fails the Future if any template value in the response is not a
      // string.
      val template = (json \ "template").as[Map[String, String]]
      template
    }
  }

  /**
   * Clears the fileOptions section of a mapping
   *
   * @param templateId the id of the mapping template to patch
   * @return a future of the updated template
   */
  def patchTemplateNoFileOptions(templateId: String): Future[Map[String, String]] = {
    val query = new PatchTemplateQuery()
    // The section is cleared by updating it to an empty object rather than removing the path.
    val send = Json.obj("op" -> "update", "path" -> "fileOptions", "value" -> Json.obj())
    query(templateId).patch(send).map { resp =>
      val json = resp.json
      val template = (json \ "template").as[Map[String, String]]
      template
    }
  }

  /**
   * Adds the file options to the default mapping.
   *
   * @param templateId the mapping template to patch with fileOptions
   * @param fileType the file type such as CSV, JSON
   * @param fileName the name of the export file including the file extension
   * @param collectionId the collection name
   * @param exportName the export name
   * @return a future map of the mapping
   */
  def addFileOptions(templateId: String, fileType: String, fileName: String, collectionId: String, exportName: String): Future[Map[String, String]] = {
    val query = new PatchTemplateQuery()
    val send = Json.obj("op" -> "update",
      "path" -> "fileOptions",
      "value" -> Json.obj("type" -> fileType, "filename" -> fileName,
        "bucket" -> collectionId,
        "mappingType" -> exportName
      )
    )
    query(templateId).patch(send).map { resp =>
      val json = resp.json
      val template = (json \ "template").as[Map[String, String]]
      template
    }
  }

  /**
   * Creates an APISToreRequest for the third party search service.
   *
   * @param item the Item to make the request for which is basically the row in the location data set provided
   * @param template the template mapping that has the Placeable column name -> third party search service column name
   * @return an ApiStoreRequest to transmit to the search service
   */
  def createApiStoreQuery(item: Item, template: Map[String, String], bypassCache: Option[Boolean] = None, reviews: Option[Boolean] = None): ApiStoreRequest = {
    val values = getMappedValues(item, template)
    // Missing BRAND, STREET, STATE or PHONE in values, a missing SITES key in the template, or an
    // empty item.id throws here. The error is logged and rethrown unchanged.
    Try {
      // An empty or missing country becomes "US". A latitude or longitude that is not a number
      // becomes None instead of failing the request.
      ApiStoreRequest(item.id.get,
        values(ApiUtilities.BRAND),
        values(ApiUtilities.STREET),
        values(ApiUtilities.STATE),
        // FIXME remove this hardcoding
        if (values.getOrElse(ApiUtilities.COUNTRY, "US").isEmpty) "US" else values.getOrElse(ApiUtilities.COUNTRY, "US"),
        values.get(ApiUtilities.LAT).flatMap { lat => Try { Option(lat.toDouble) }.getOrElse(None) },
        values.get(ApiUtilities.LONG).flatMap { long => Try { Option(long.toDouble) }.getOrElse(None) },
        values(ApiUtilities.PHONE),
        template(ApiUtilities.SITES).split(",").toList,
        template.get(ApiUtilities.SEARCH_PHONE),
        item.apiIds,
        item.refId,
        template.get(ApiUtilities.MATCH_RADIUS),
        bypassCache = bypassCache,
        accountId = values.get(ApiUtilities.GOOGLE_MY_BUSINESS_ID),
        reviews = reviews
      )
    } match {
      case Success(request) => request
      case Failure(t) =>
        log.error("Unable to create api query request.", t)
        throw t
    }
  }

  /**
   * From an item in the provided data set performs the template model to provide a
   * mapping from the Placeable structure: third party column name to the third party column name: value
   * that will be submitted to the third party ad listing sync service.
   *
   * @param item the Item which is basically a row of data
   * @param template the template model that has Placeable column name : third party column name
   * @return Map of the third party column name : value
   */
  def getMappedValues(item: Item, template: Map[String, String]): Map[String, String] = {
    // FIXME remove references to loc. Figure out use of lat/long
    val values = template.collect {
      // These are plain strings, not interpolated, so they match the literal placeholder text.
      // Geocodes are read from item.loc instead of going through TemplateEngine, and they are None
      // when the item has no loc.
      case (key: String, value: String) if (value == "${loc.latitude}" || value == "${loc.longitude}") =>
        key ->  findGeocode(value, item)
      case (key: String, value: String) =>
        key -> Option(TemplateEngine(Option(value), item))
    }
    // Keys whose value is None are dropped. A missing geocode leaves LAT or LONG absent rather
    // than empty.
    values.filter { kv => kv._2.isDefined }.map { kv =>
      kv._1 -> kv._2.get
    }
  }

  /**
   * Finds the value of geocode with certain degree of precision.
   *
   * @param value - key to the Placeable item representation {item.loc}
   * @param item - A mappable location data from collection.
   * @return Option[String]
   */
  private def findGeocode(value: String, item: Item): Option[String] = {
    // There is no default case. getMappedValues only calls this with one of the two literals it
    // matched, so no MatchError can come from that path.
    value match {
      case "${loc.latitude}" =>
        // Index 1 of loc is read as latitude and index 0 as longitude. For loc = [-122.4, 37.7],
        // latitude is "37.7".
        item.loc.map { loc => loc(1).toString }
      case "${loc.longitude}" =>
        item.loc.map {loc => loc(0).toString }
    }
  }

  /**
   * Retrieves the current mapping template for the current export.
   *
   * @param exportName the name of the export setting
   * @return Returns a Sequence of mappings
   */
  def getMapping(exportName: String): Future[Seq[Map[String, String]]] = {
    val getMapping = new GetMapping()
    getMapping(exportName).get().map(resp => (resp.json \ "mapping").as[Seq[Map[String, String]]])
  }

  /**
   * Returns the response from the third party API service.
   *
   * @param apiInfo the ApiCallInfo information for how to get the data from provider
   * @param mapping the current mapping of the data set
   * @param user the user requesting the data get
   * @param collectionId the name of the dataset to retrieve the third party information for
   * @return a Future response from the third party service
   */
  def getThirdPartyResponse(apiInfo: ApiCallInfo, mapping: Seq[Map[String, String]], user: String, collectionId: String): Future[String] = {
    val thirdPartyApiCall = new ThirdPartyApiCall()
    val bodyJson = Json.obj("keys" -> mapping)
    // This audit is written before the POST, so the request is recorded even if the call fails.
    // The response audit only happens when a response arrives.
    auditOps.audit(new Audit(DateTime.now().toString, "workbench-data", "workbench", "INFO", env, collectionId, user, CollectionEventType.COMPARE, s"POST body $bodyJson"))
    log.debug(s"POST body $bodyJson")
    // The Try catches errors thrown while the call is being built and returns them as a failed
    // Future, like the failures inside the returned Future, including the status exceptions below.
    // Only a 200 body is read as JSON; a 204 gives its empty body.
    Try {
      thirdPartyApiCall(apiInfo).post(bodyJson).map { resp =>
        auditOps.audit(new Audit(DateTime.now().toString, "workbench-data", "workbench", "INFO", env, collectionId, user, CollectionEventType.COMPARE, s"WB-Mapping response ${resp.body}"))
        log.debug(s"WB-Mapping response ${resp.body}")
        resp.status match {
          case 200 =>
            resp.json.toString()
          case 204 =>
            resp.body
          case 400 =>
            throw new NotFoundException(s"Error - bad request accessing w/ third party (${resp.body}).")
          case 403 =>
            throw new IllegalAccessException(s"Error accessing w/ third party (${resp.body}).")
          case 404 =>
            throw new NotFoundException(s"Error - not found exception accessing w/ third party (${resp.body}).")
          case _ =>
            throw new IllegalStateException(s"Server error syncing w/ third party ((${resp.body})")
        }
      }
    }.recover { case e => Future.failed[String](e) }.get
  }
}
