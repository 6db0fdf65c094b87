/*
 * Sends batches of items to a remote rules engine over HTTP and merges its verdicts back into the
 * items. It also manages the engine's plans and rejections. Item streams are batched by runRules
 * or runRulesAdhoc, and each batch becomes a JSON body (runPlanJson or createAdhocJson) that
 * callRulesEngine posts and then folds back onto copies of the matching items. createPlan,
 * updatePlan and plan use the plan endpoints and, on success, write a per-collection count of rule
 * keys into the cache, which getRulePlan reads back. Every request targets rulesUrl with rulesId
 * as the id query parameter.
 */
package com.vallelin.ops

import akka.stream.scaladsl.{Flow, Source}
import com.google.inject.Inject
import com.vallelin.models._
import com.vallelin.util.RuleConverter
import org.json4s._
import org.json4s.ext.JodaTimeSerializers
import org.json4s.jackson.{JsonMethods, Serialization}
import play.api.Logger
import play.api.cache.CacheApi
import play.api.http.{ContentTypeOf, ContentTypes, Writeable}
import play.api.libs.iteratee.{Enumeratee, Iteratee}
import play.api.libs.json._
import play.api.libs.ws.WSClient
import play.api.mvc.Codec

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

class RuleManager @Inject()(ws: WSClient, configuration: play.api.Configuration, cache: CacheApi) extends RuleOps {

  val log = Logger(this.getClass)
  /**
   * Both settings are read at construction, so a missing rules.url or rules.id makes creating this
   * class fail with IllegalArgumentException.
   */
  val rulesUrl = configuration.getString("rules.url")
    .getOrElse(throw new IllegalArgumentException("Must define the rules.url property."))
  val rulesId = configuration.getString("rules.id").getOrElse(throw new IllegalArgumentException("Must define the rule.id property."))
  /**
   * Each item's id is added to the data sent under this key, and callRulesEngine reads the same
   * key from each returned detail to match it to an item.
   */
  val MAP_ID = "_id"

  /**
   * Take a source of items and runs it through the rules engine and returns a source of items with verification/rejections/suggestions
   * TODO no exception handling if the rules call fails
   */
  override def runRules(items: Source[Item, _], planId: Option[String], batchSize: Int = 5): Source[Seq[Item], _] = {
    // A None or empty plan id still batches the stream but skips the engine. groupedWithin emits a
    // group when batchSize items arrive or 3 seconds pass, whichever comes first, so 12 fast items
    // with batchSize 5 come out as groups of 5, 5 and 2.
    if (planId.isEmpty || planId.getOrElse("").isEmpty) {
      items
        .groupedWithin(batchSize, 3 seconds)

    } else {
      items
        .groupedWithin(batchSize, 3 seconds)
        .via(doBatchCall(planId))
    }
  }

  /**
   * Ad hoc rules
   */
  def runRulesAdhoc(itemsRules: Source[(Item, Seq[FieldRule]), _], batchSize: Int = 5): Source[Seq[Item], _] = {
      // grouped has no time limit, so a group is emitted only when it is full or the stream ends.
      // mapAsync(2) keeps at most two engine calls in flight and still emits results in input
      // order.
      itemsRules
        .grouped(batchSize)
          .mapAsync(2) { ir =>
            callRulesEngine(
              ir.map(_._1),
              createAdhocJson(ir)
            )
          }
  }

  /**
   * Runs a plan
   */
  override def runRules(items: Seq[Item], planId: String): Future[Seq[Item]] = {
    // An empty plan id returns the items unchanged without a call. The first item's refId is only
    // used to give the warning some context.
    if (planId.isEmpty) {
      log.warn(s"No plan id for collection - ${items.headOption.map(i => i.refId).getOrElse("")}")
      Future.successful(items)
    } else {
      callRulesEngine(items, runPlanJson(planId, items))
    }
  }

  /**
   * Every item in the batch gets the same rule list. An item without an id throws
   * NoSuchElementException while the body is being built, before any request is sent. A rule with
   * no fields is sent with an empty fields array.
   */
  private[ops] def createAdhocJson(items: Seq[Item], rules: Seq[FieldRule]) = {
    Json.obj(
      "fields" -> items.map(item =>
        Json.obj(
          "data" -> Json.toJson(item.fields + (MAP_ID -> item.id.getOrElse(throw new NoSuchElementException("No bson id")))),
          "rules" -> rules.map { rule =>
            Json.obj(
              "name" -> JsString(rule.name),
              "fields" -> JsArray(rule.fields.map(fields => fields map JsString).getOrElse(Seq())),
              "args" -> rule.args
            )
          }
        )
      )
    )
  }

  /**
   * Ad hoc rules
   */
  private[ops] def createAdhocJson(items: Seq[(Item, Seq[FieldRule])]) = {
    // Unlike the overload above, each item carries its own rules. Its data is built by wrapping
    // each field value as a JSON string and then merging in the id under MAP_ID.
    Json.obj(
      "fields" -> items.map(item =>
        Json.obj(
          "data" -> (JsObject(item._1.fields.map(kv => (kv._1, JsString(kv._2)))) ++ Json.obj(MAP_ID -> item._1.id.getOrElse(throw new NoSuchElementException("No bson id")))),
          "rules" -> item._2.map { rule =>
            Json.obj(
              "name" -> JsString(rule.name),
              "fields" -> JsArray(rule.fields.map(fields => fields map JsString).getOrElse(Seq())),
              "args" -> rule.args
            )
          }
        )
      )
    )
  }

  /**
   * Only plan id and item data are sent, with no rules, because the engine applies the stored
   * plan. An item without an id throws, as in createAdhocJson.
   */
  private[ops] def runPlanJson(planId: String, items: Seq[Item]) = {
    Json.obj(
      "planId" -> planId,
      "fields" -> items.map(item =>
        Json.obj(
          "data" -> Json.toJson(item.fields + (MAP_ID -> item.id.getOrElse(throw new NoSuchElementException("No bson id"))))
        )
      )
    )
  }

  /**
   * mapAsync(1) allows one engine call at a time, so batches leave in the order they came. An
   * empty batch yields an empty Seq with no request, and None passes the batch through.
   */
  private def doBatchCall(optionPlan: Option[String])(implicit executionContext: ExecutionContext): Flow[Seq[Item], Seq[Item], _] = {
    Flow[Seq[Item]]
      .mapAsync(1) { items =>
        if (items.isEmpty) {
          Future successful {
            Seq.empty
          }
        } else {
          log.debug(s"Doing batch rules call with a item size of '${items.length}'")

          optionPlan match {
            case Some(planId) => callRulesEngine(items, runPlanJson(planId, items))
            case None => Future successful {
              items
            }
          }
        }
      }
  }

  /**
   * Posts the body and rebuilds items from the returned Summary. The result holds only items that
   * some detail names by id, in the reverse order of the details, because each updated item is
   * prepended. An empty or unparseable body returns the input items unchanged instead.
   */
  private[ops] def callRulesEngine(items: Seq[Item], send: JsObject): Future[Seq[Item]] = {

    // These formats are used by json4s extract when reading the Summary, including its Joda time
    // values.
    implicit val formats = DefaultFormats ++ JodaTimeSerializers.all

    def contentTypeOf_JValue(implicit codec: Codec): ContentTypeOf[JValue] = {
      ContentTypeOf[JValue](Some(ContentTypes.JSON))
    }

    /**
     * Adds geocode value to item
     *
     * TODO add test
     */
    def doGeocodeAdd(detail: Detail, item: Item): Item = {
      //add location, if MANUAL type don't overwrite it
      val metaData = item.metaData.getOrElse(Map.empty)

      // An item whose accuracy metadata is MANUAL keeps its location.
      metaData.get(DataType.GEOCODE_ACCURACY) match {
        case Some(acc) if acc.equals("MANUAL") => item //don't override
        case _ =>
          //geocode value will be: lat,lng,ACCURACY
          val geocode: Array[String] = detail.value(DataType.GEOCODE).toString.split(",")
          //add geocode accuracy value to metadata
          Try(geocode(2)).map { accuracy =>
            // loc is stored longitude first, so "40.1,-75.2,ROOFTOP" gives Seq(-75.2, 40.1) plus
            // ROOFTOP as the accuracy. With fewer than three parts or non-numeric coordinates, the
            // Try fails and the item stays unchanged.
            item.copy(loc = Option(Seq(geocode(1).toDouble, geocode(0).toDouble))) ++ (DataType.GEOCODE_ACCURACY -> accuracy)
          }.getOrElse(item)
      }
    }

    log.debug(s"Using endpoint url - $rulesUrl")
    log.debug(s"Json $send")

    // Any status below 400 counts as success here, so the body alone decides the outcome.
    ws.url(s"${rulesUrl}/api/v1/run?id=${rulesId}")
      .post(send)
      .map { response =>
      response.status match {
        // An error status fails here. Any other status goes on to body parsing.
        case status if status >= 400 => {
          val errorMsg = s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' " +
            s"while calling: '${rulesUrl}' with the following query string: ${send}"
          throw new Exception(errorMsg)
        }
        case _ =>
          // parseOpt gives None for a body that is not valid JSON, and Try turns any thrown
          // exception into Failure.
          Try(JsonMethods.parseOpt(response.body)) match {

            case Success(Some(json: JValue)) =>
              // A body that parses but does not fit Summary fails the whole Future with
              // IllegalStateException.
              val summary = Try(json.extract[Summary]).getOrElse(throw new IllegalStateException("Unable to extract rule summary"))
              log.debug(s"Summary  - $summary")

              summary.details.foldLeft(Seq.empty[Item]) { (seq, detail) =>
                //every detail will contain the mongo id of the relevant item
                detail.value.get(MAP_ID) match {
                  case Some(id) =>

                    //find the item
                    val item = {
                      // The match compares the detail id's toString to the item id. An id with no
                      // matching item in this batch throws NoSuchFieldException and fails the
                      // batch.
                      val found: Item = items.find(_.id.getOrElse("") == id.toString).getOrElse(throw new NoSuchFieldException(s"No item found with id - ${id}"))
                      found.copy(errors = Set.empty) //reset errors on the item each pass
                    }
                    //record errors, verification and updates on the item
                    val applyFields: Item = detail.value.keys.foldLeft(item) { (item, key) =>

                      // A GEOCODE key updates location via doGeocodeAdd. Any other key only
                      // overwrites a field the item already has, as its toString, so keys the item
                      // lacks are ignored.
                      key match {
                        case DataType.GEOCODE =>
                          doGeocodeAdd(detail, item)
                        case _ =>
                          item.fields.get(key) match {
                            case Some(detailValue) =>
                              item.copy(fields = item.fields + (key -> detail.value(key).toString)) //TODO find less hacky way to convert any -> string

                            //the key may be different with software only validations, i.e. county-auth instead of state
                            case None => item
                            //TODO need to handle this properly somehow, shouldn't happen though
                          }
                      }
                    }
                    log.trace(s"Updated item $applyFields")

                    //add errors
                    val updatedWithErrors = detail.errors.foldLeft(applyFields) { (item, errs) =>
                      //if the error corresponds to a chunk of data that no longer exists, ignore the error
                      //TODO make more functional
                      val metaData = errs._1.split(":")
                      // The error key is split on colons, so "rule:arg:street" adds
                      // Error("rule:arg", "street", message) if the item has a street field. A key
                      // with fewer than three parts makes the index throw, and Try keeps the item
                      // unchanged.
                      Try {
                        item.fields.get(metaData(2)) match {
                          case Some(dataValue) =>
                            item.copy(errors = item.errors + Error(s"${metaData(0)}:${metaData(1)}", metaData(2), errs._2))
                          case None => item
                        }
                      }.getOrElse(item)
                    }

                    // add suggestions
                    val updatedWithSuggestions = detail.suggestions.foldLeft(updatedWithErrors) { (item, s) =>
                      // strip modified value - USPS key should neve count as a modified value
                      // check source
                      val suggestion = s.copy(fields = s.fields.filterKeys(!_.isEmpty))
                      // After blank keys are stripped, a USPS suggestion with no fields replaces
                      // any earlier USPS suggestion. Otherwise a suggestion with at least one
                      // field replaces earlier ones from its source, while a fieldless non-USPS
                      // suggestion is not added because the fold runs zero times.
                      Try {
                        if (suggestion.fields.isEmpty && suggestion.source == Suggestion.USPS) {
                          val suggestionsFiltered = item.suggestions.filter(x => x.source != suggestion.source)
                          item.copy(suggestions = suggestionsFiltered + suggestion)
                        } else {
                          suggestion.fields.foldLeft(item) { (item, field) =>
                            val suggestionsFiltered = item.suggestions.filter(x => x.source != suggestion.source)
                            item.copy(suggestions = suggestionsFiltered + suggestion)
                          }
                        }
                      }.getOrElse(item)
                    }

                    // Prepending reverses the order of the details in the result.
                    updatedWithSuggestions +: seq

                  case None => seq //add nothing, no id was present so this is a summary row
                }
              }
            // An empty or non-JSON body leaves every input item as it was, including errors that
            // would otherwise be reset.
            case Success(None) =>
              items

            // Only an exception from parsing lands here. It is logged and rethrown, which fails
            // the Future.
            case Failure(ex) =>
              val errorMsg = s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' " +
                s"while calling: '${rulesUrl}' with the following query string: ${send}"
              log.error(errorMsg)
              throw new Exception(errorMsg)
          }
      }
    }
  }

  private def batch(size: Int)(implicit executionContext: ExecutionContext): Enumeratee[Item, Seq[Item]] =
    Enumeratee.grouped(Enumeratee.take(size) &>> Iteratee.takeUpTo(size))

  /**
   * Each command goes through RuleConverter, and one that cannot be converted throws before any
   * request is made. Validations come before transformations in a single rules array. Success is
   * decided by the response JSON having a string id, not by status. The cache is filled from
   * validation commands only, so transformations never appear in its counts.
   */
  override def createPlan(collectionId: String, validationCommands: Seq[ValidationCommand], transformationCommands: Seq[TransformationCommand]): Future[String] = {
    val validations: Seq[PlanRule] = validationCommands.map { vc =>
      RuleConverter(vc).getOrElse(throw new IllegalStateException(""))
    }
    val transformations: Seq[PlanRule] = transformationCommands.map { tc =>
      RuleConverter(tc).getOrElse(throw new IllegalStateException(""))
    }
    // The casts rely on a Seq of rules serializing to a JSON array.
    val json: JsArray = Json.toJson(validations).asInstanceOf[JsArray] ++ Json.toJson(transformations).asInstanceOf[JsArray]
    val send = Json.obj("rules" -> json)

    import JValueWritable._

    log.debug(s"Using endpoint url - $rulesUrl")

    ws.url(s"${rulesUrl}/api/v1/plan?id=${rulesId}").post(send)
      .map { response =>
      response.status match {
        case _ => Try((response.json \ "id").as[String]) match {
          // The cache takes the new plan only once the engine has stored it.
          case Success(id) =>
            setRulePlan(collectionId, validationCommands)
            id
          case Failure(ex) =>
            throw new Exception(s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' while calling: '${rulesUrl}' with the following query string: ${send}")
        }
      }
    }
  }

  /**
   * Works like createPlan, but PUTs to the plan's own path with the plan id also in the body, and
   * returns the id the engine sends back.
   */
  override def updatePlan(collectionId: String, planId: String, validationCommands: Seq[ValidationCommand], transformationCommands: Seq[TransformationCommand]): Future[String] = {
    val validations: Seq[PlanRule] = validationCommands.map { vc =>
      RuleConverter(vc).getOrElse(throw new IllegalStateException(""))
    }
    val transformations: Seq[PlanRule] = transformationCommands.map { tc =>
      RuleConverter(tc).getOrElse(throw new IllegalStateException(""))
    }
    val json: JsArray = Json.toJson(validations).asInstanceOf[JsArray] ++ Json.toJson(transformations).asInstanceOf[JsArray]
    val send = Json.obj("id" -> planId, "rules" -> json)

    import JValueWritable._

    log.info(s"Using endpoint url - $rulesUrl")

    ws.url(s"${rulesUrl}/api/v1/plan/${planId}?id=${rulesId}").put(send)
      .map { response =>
      response.status match {
        case _ => Try((response.json \ "id").as[String]) match {
          // The cache takes the new plan only once the engine has stored it.
          case Success(id) =>
            setRulePlan(collectionId, validationCommands)
            id
          case Failure(ex) =>
            throw new Exception(s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' while calling: '${rulesUrl}' with the following query string: ${send}")
        }
      }
    }
  }

  /**
   * Reads the stored plan and counts rules per key "rule:firstArg". For example, two "required"
   * rules with args ["name"] and one with ["zip"] give Map("required:name" -> 2, "required:zip" ->
   * 1), which replaces the cached entry. An empty planId returns an empty map without a request or
   * a cache change.
   */
  override def plan(planId: String, collectionId: String): Future[Map[String, Int]] = {
    planId.nonEmpty match {
      case true =>
        ws.url(s"${rulesUrl}/api/v1/plan/${planId}?id=${rulesId}").get()
          .map { response =>
          response.status match {
            case _ =>
              Try((response.json \ "rules").as[Seq[JsValue]]) match {
                case Success(rules) =>
                  val plan = rules.map { json =>
                    ((json \ "rule").as[String], (json \ "args").as[Seq[String]])
                  }
                    .groupBy(m => s"${m._1}:${m._2.headOption.getOrElse("")}")
                    .map(kv => (kv._1, kv._2.size))

                  //set cache
                  setRulePlan(collectionId, plan)

                  plan
                case Failure(ex) =>
                  throw new Exception(s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' while calling: '${rulesUrl}' with the following query string: ${planId}")
              }
          }
        }
      case false => Future successful {
        Map.empty
      }
    }
  }

  /**
   * The response body must read as true or false, ignoring case. Anything else fails the Future
   * with an exception, whatever the status.
   */
  def storeRejection(itemId: String, field: String): Future[Boolean] = {
    val json: JsObject = Json.obj("rejectId" -> itemId, "fields" -> Seq(field))
    ws.url(s"${rulesUrl}/api/v1/rejection?id=${rulesId}")
      .post(json)
      .map { response =>
      response.status match {
        case _ => Try(response.body.toBoolean) match {
          case Success(bool) => bool
          case Failure(ex) =>
            throw new Exception(s"Encountered ${response.status}, ${response.statusText}: message: '${response.body}' while calling: '${rulesUrl}' with the following post string" + json)
        }
      }
    }
  }

  /**
   * Sends the rejections as a JSON array by PATCH. The body is expected to be an integer count,
   * and a non-integer body fails the Future.
   */
  def deleteRejections(rejections: Set[Rejection]): Future[Int] = {
    log.debug(s"Try to delete particular rejections: $rejections")
    val json = Json.toJson(rejections.toList)
    log.debug(s"particular rejections as json: $json")
    ws.url(s"${rulesUrl}/api/v1/rejection/delete?id=${rulesId}")
      .patch(json)
      .map { response =>
      response.status match {
        case _ => Try(response.body.toInt) match {
          case Success(res) =>  res
          case Failure(ex) =>
            throw new Exception(s"Encountered ${response.status}, ${response.statusText}: message:${response.body}" )
        }
      }
    }
  }

  /**
   * Uses the same path as deleteRejections but sends the item ref ids by POST. The result is again
   * the integer body.
   */
  def deleteAllRejections(itemRefId: Set[String]): Future[Int] = {
    log.debug(s"Try to delete all rejections for items: $itemRefId")
    val json = Json.toJson(itemRefId.toList)
    log.debug(s"all rejections as json: $json")
    ws.url(s"${rulesUrl}/api/v1/rejection/delete?id=${rulesId}")
      .post(json)
      .map { response =>
      response.status match {
        case _ => Try(response.body.toInt) match {
          case Success(res) =>  res
          case Failure(ex) =>
            throw new Exception(s"Encountered ${response.status}, ${response.statusText}: message:${response.body}" )
        }
      }
    }
  }

  /**
   * Builds the same "rule:firstArg" counts that plan builds, but from commands, so a cached plan
   * can be compared whichever way it was set. A command RuleConverter rejects throws
   * IllegalStateException.
   */
  def setRulePlan(collectionId: String, validationCommands: Seq[ValidationCommand]): Unit = {

    val r = validationCommands.groupBy(rule => {
      val m: PlanRule = RuleConverter(rule).getOrElse(throw new IllegalStateException(s"Unable to convert rule ${rule.name}"))
      // The key is the rule name and its first arg, as plan builds it; with no args it ends in a colon.
      s"${m.rule}:${m.args.headOption.getOrElse("")}"
    })
      .map(kv => (kv._1, kv._2.size))

    // The key is "rule_plan" followed directly by the collection id, with no separator, and no
    // expiration is given.
    cache.set(s"rule_plan$collectionId", r)
  }

  def setRulePlan(collectionId: String, m : Map[String, Int]): Unit = {
    cache.set(s"rule_plan$collectionId", m)
  }

  /**
   * Returns None when nothing was cached for the collection or the entry has been evicted.
   */
  def getRulePlan(collectionId: String): Option[Map[String, Int]] = {
    cache.get[Map[String, Int]](s"rule_plan$collectionId")
  }

}

/**
 * Supplies an implicit Writeable so a json4s JValue can be a Play request body. It is serialized
 * with no type hints and encoded with the implicit codec, and it needs an implicit ContentTypeOf
 * for JValue in scope.
 */
object JValueWritable {

  implicit def writeableOf_JValue(implicit codec: Codec, ct: ContentTypeOf[JValue]): Writeable[JValue] = {
    val formats = Serialization.formats(NoTypeHints)
    Writeable(jvalue => codec.encode(Serialization.write(jvalue)(formats)))
  }
}
