package com.vallelin.util

import com.vallelin.models.{ApiUtilities, Pin}

class CompareMatrix {

  /**
   * matrix containing points for total and each returned field
   */
  private val scoreMatrix: Seq[(String, Int /*  TOTAL   */, Int /*  SITE     */)] = Seq(
    (ApiUtilities.BRAND, 2, 1),
    (ApiUtilities.CITY, 2, 1),
    (ApiUtilities.STREET, 2, 1),
    (ApiUtilities.STATE, 2, 1),
    (ApiUtilities.POSTAL, 2, 1),
    (ApiUtilities.PHONE, 2, 1),
    (ApiUtilities.CATEGORIES, 0, 0)
  )
  /**
   * Sum of the TOTAL column: six fields at 2 points and categories at 0, giving 12.
   */
  private val totalFieldPoints: Int = scoreMatrix.map(f => f._2).sum

  def calculateCompareScore(pins: Seq[Pin], sites: Set[String]): Int = {

    def totalPoints(apiName: String): Double = {
      totalFieldPoints * getMultiplier(apiName.toLowerCase)
    }

    /**
     * Create a sequence of averages from each api result applying a pre-defined weight matrix
     */
    val finalScore: Seq[Double] = pins.map(pin => {
      try {
        val multiplier = getMultiplier(pin.source.toLowerCase)
        val deduction = if (Pin.MISSING == pin.status) {
          scoreMatrix.map(f => f._3).sum
        } else {
          // A field missing from the matrix makes get throw, and the catch below then scores that
          // pin 0.0.
          pin.differences.map(field => scoreMatrix.find(m => m._1 == field).get._3).sum //calculate score for different field - sum
        }
        // The multiplier is in both numerator and denominator, so it cancels to (12 - deduction) /
        // 12. Two differing fields give 10/12 ≈ 0.83, and a MISSING pin gives 6/12 = 0.5.
        (totalFieldPoints - deduction) * multiplier / totalPoints(pin.source)
      }
      catch {
        case e: Exception => 0.0
      }
    })
    (finalScore.sum / pins.size * 100).toInt
  }

  private def getMultiplier(api: String): Int = {
    api match {
      case "google" => 3
      case _        => 1
    }
  }
}
