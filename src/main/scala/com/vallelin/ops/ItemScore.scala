package com.vallelin.ops

import com.google.inject.Inject
import com.vallelin.models.{Audit, Item}
import com.vallelin.util.RuleConverter
import org.joda.time.DateTime
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

class ItemScore @Inject() (ruleManager: RuleOps, auditOps: AuditOps, conf: Configuration) {
  val log = Logger(this.getClass.getCanonicalName)

  /**
   * A missing weight key throws here, so the class cannot be constructed without all three weights
   * configured.
   */
  val basicWeight: Double = conf.getDouble("basic.weight").getOrElse(throw new IllegalArgumentException("Must define basic.weight property"))
  val compareWeight: Double = conf.getDouble("compare.weight").getOrElse(throw new IllegalArgumentException("Must define compare.weight property"))
  val pinWeight: Double = conf.getDouble("pin.weight").getOrElse(throw new IllegalArgumentException("Must define pin.weight property"))
  val env: String = conf.getString("runtimeEnvironment").getOrElse("dev")

  // System will give 100% score if error does not exist for given rule
  val scoreCard = Map[String, Double](
    "RequiredField" -> 0.5,
    "FieldLength" -> 0.125,
    "TypeCase" -> 0.125,
    "ValueMatch" -> 0.125,
    "DataType" -> 0.125
  )

  /**
   * Produce a score for the item given the plan id. The plan
   * has all the rules and their "points".  For example, 'Rule1' may have a value of
   * '5.0', which means each time 'Rule1' fails, 100 divided by its point value will be
   * deducted from 100 to get the percentage for that rule. If the item failed 'Rule1'
   * 3 times, then the score would be:
   *
   * (100 - 3(100 / 5.0)) * scoreCard percentage value for that rule
   *
   * Note that score card will sum the rule type in that category, so if 'Rule1' and
   * 'Rule2' belong to the required field category in the score card, then they
   * will be summed up in the final score calculation for that category.
   *
   * Next, we check the compare score in the meta data of the item.
   *
   * Then, we check the pin score in the meta data of the item.
   *
   * Lastly, we multiply all the weights by the different scores, sum them up, and
   * set the item's score.
   *
   * @param item The item to score
   * @param planId The plan to base the score on.
   * @return A Future Item with its score set.
   */
  def score(item: Item, planId: String): Future[Item] = {

    // A non-empty cached plan for the item's refId wins, and planId is only used when it is empty.
    // getRulePlan runs synchronously, so an exception from it escapes score instead of reaching
    // the recover.
    val futurePlan = Future.successful(ruleManager.getRulePlan(item.refId).getOrElse(Map())).flatMap { m =>
      if (!m.isEmpty)
        Future.successful(m)
      else
        ruleManager.plan(planId, item.refId)
    }

    futurePlan.map(rulePlan => {
      // The card's shares total 1.0, so an item with no errors scores 100.
      val basicScore = scoreCard.foldLeft(0.0) {
        case (sum, (s, percentage)) =>
          val ruleScore = item.errors.find(e => RuleConverter(e.error).startsWith(s)).map { e =>
            // An error missing from the plan throws here and ends in the recover. Each error in
            // the category takes off 100 divided by its own rule's points, so 5.0 points with 3
            // errors gives (100 - 3 * 20) * 0.125 = 5.0. A category never goes below 0.
            val deductPercentage = item.errors.toSeq.filter(e => RuleConverter(e.error).startsWith(s)).map(e => 100.0 / rulePlan(e.error)).sum
            val count = item.errors.count(e => RuleConverter(e.error).startsWith(s))
            count match {
              case 0 => 100 * scoreCard(s)
              case _ => {
                val deductSum = math.max(0.0, 100.0 - deductPercentage)
                deductSum * scoreCard.getOrElse(s, 0.0)
              }
            }
          }.getOrElse(100 * scoreCard(s))

          sum + ruleScore
      }

      // Without overallPinScore the weights are ignored. Pin and compare values that are not
      // Integer throw on the cast below.
      val score = item.metaData.getOrElse(Map()).get("overallPinScore") match {
        case Some(pinScore) => {
          val compareScore = item.metaData.get.getOrElse("compareScore", 0)
          (basicWeight * basicScore) + (pinWeight * pinScore.asInstanceOf[Integer]) + (compareWeight * compareScore.asInstanceOf[Integer])
        }
        case None => basicScore
      }

      // The result is rounded and capped at 100, with no lower bound.
      item ++ ("score" -> (if(scala.math.round(score).toInt > 100) 100 else scala.math.round(score).toInt))

    }) recover { case e: Throwable =>
      // On any failure the item is returned unchanged, with no score.
      log.error(s"Unable to score item w/ plan id $planId.", e)
      auditOps.audit(Audit(DateTime.now().toString, "workbench-data", "workbench", "ERROR", env, item.refId, "item-score", "import", s"Unable to score item w/ plan id $planId.  Error: ${e.getMessage}"))
      item
    }
  }
}
