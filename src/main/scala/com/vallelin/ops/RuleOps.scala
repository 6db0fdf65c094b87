/*
 * Declares the rule operations: building or updating a plan from validation and transformation
 * commands, running rules on items by plan id or with ad hoc per-item field rules, recording and
 * deleting rejections, and reading or setting a per-collection plan map.
 */
package com.vallelin.ops

import akka.stream.scaladsl.Source
import com.vallelin.models.{FieldRule, Item, Rejection, TransformationCommand, ValidationCommand}

import scala.concurrent.Future

trait RuleOps {

  def runRules(items: Seq[Item], planId: String): Future[Seq[Item]]

  /**
   * Streaming variant: the plan id is optional, and items come back as sequences, with batchSize
   * defaulting to 5.
   */
  def runRules(items: Source[Item, _], planId: Option[String], batchSize: Int = 5): Source[Seq[Item], _]

  def createPlan(collectionId: String, validationCommands: Seq[ValidationCommand],
                 transformationComamnds: Seq[TransformationCommand]): Future[String]

  def updatePlan(collectionId: String, planId: String, validationCommands: Seq[ValidationCommand],
                 transformationComamnds: Seq[TransformationCommand]): Future[String]

  def runRulesAdhoc(itemsRules: Source[(Item, Seq[FieldRule]), _], batchSize: Int = 5): Source[Seq[Item], _]

  def plan(planId: String, collectionId: String): Future[Map[String, Int]]

  def storeRejection(itemId: String, field: String): Future[Boolean]

  def deleteRejections(rejections: Set[Rejection]): Future[Int]

  def deleteAllRejections(itemRefId: Set[String]): Future[Int]

  /**
   * Unlike plan, which returns a Future, reading and setting the plan map are synchronous.
   */
  def getRulePlan(collectionId: String): Option[Map[String, Int]]

  def setRulePlan(collectionId: String, m: Map[String, Int]): Unit

  def setRulePlan(collectionId: String, validationCommands: Seq[ValidationCommand]): Unit

}
