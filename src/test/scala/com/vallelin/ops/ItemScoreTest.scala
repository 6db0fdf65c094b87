/*
 * Checks the score that ItemScore writes into an item's metaData under "score". Each call sets a
 * points plan for the item's refId on a shared RuleManager, scores the item and compares the
 * result. The cases cover points lost per error category, blending with pin and compare scores
 * under a cap of 100, and an error the plan does not name.
 */
package com.vallelin.ops

import com.vallelin.Fixtures._
import com.vallelin.models.{ Error, Item }
import org.junit.Assert._
import org.junit.Test
import reactivemongo.bson.BSONObjectID

class ItemScoreTest {
  private lazy val rules = new RuleManager(ws, conf, cache)

  private def scored(item: Item, audits: AuditOps = new Audits) = {
    // Each item gets a fresh refId, so the plan has to be set again before every score.
    rules.setRulePlan(item.refId, Map("TextValidation:required" -> 2, "TextValidation:length" -> 4, "TextValidation:equals" -> 2, "TextValidation:match" -> 4))
    await(new ItemScore(rules, audits, conf).score(item, "")).metaData.flatMap(_.get("score"))
  }

  private def item(errors: Error*) = Item(Some(BSONObjectID.generate.stringify), BSONObjectID.generate.stringify, Map("zip" -> ""), errors = errors.toSet)

  private val required = Error("TextValidation:required", "zip", "zip is required")
  private val length = Error("TextValidation:length", "name", "too long")

  @Test def scoresByThePlansPointsPerCategory(): Unit = {
    // With no errors every category stays whole. The next case sums to 25 + 9.375 + 3 * 12.5 =
    // 71.875 and expects 72, so the score is rounded.
    assertEquals(Some(100), scored(item()))
    // required: (100 - 1 * 100 / 2) * 0.5 = 25, length: (100 - 1 * 100 / 4) * 0.125 = 9.375, three others 12.5 each
    assertEquals(Some(72), scored(item(required, length)))
    assertEquals(Some(75), scored(item(required)))
    // each value match error at its own rule's points: (100 - 100 / 2 - 100 / 4) * 0.125 = 3.125
    assertEquals(Some(91), scored(item(Error("TextValidation:equals", "name", "differs"), Error("TextValidation:match", "zip", "no match"))))
    // three required errors take off more than 100: that category gives 0, not less
    assertEquals(Some(50), scored(item(required, Error("TextValidation:required", "name", "name is required"), Error("TextValidation:required", "city", "city is required"))))
  }

  @Test def weighsPinAndCompareScoresAndCapsAt100(): Unit = {
    // 0.6 * 75 + 0.2 * 80 + 0.2 * 90
    assertEquals(Some(79), scored(item(required) ++ ("overallPinScore" -> 80) ++ ("compareScore" -> 90)))
    // A pin score of 300 would lift the blend above 100, so the expected 100 comes from the cap.
    assertEquals(Some(100), scored(item() ++ ("overallPinScore" -> 300)))
  }

  @Test def anErrorThePlanDoesNotHoldLeavesTheItemUnscoredAndIsAudited(): Unit = {
    val audits = new Audits
    // The plan gives no points for an email error, so the item gets no score and exactly one ERROR
    // entry is audited.
    assertEquals(None, scored(item(Error("TextValidation:email", "mail", "not an email")), audits))
    assertEquals(List("ERROR"), audits.entries.map(_.`Log Level`))
  }
}
