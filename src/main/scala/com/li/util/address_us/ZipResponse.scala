/*
 * Bundles, for each of ten US address parts, a Boolean paired with a list of strings, plus a list
 * of Zip values, with a factory that builds an all-false, all-empty instance.
 */
package com.li.util.address_us

/**
 * Every field except validZips has the same (Boolean, List[String]) shape, so callers read each
 * part the same way.
 */
case class ZipResponse(
    stateIsValid: (Boolean, List[String]),
    cityIsValid: (Boolean, List[String]),
    streetNameIsValid: (Boolean, List[String]),
    streetNumberIsValid: (Boolean, List[String]),
    preDirectionIsValid: (Boolean, List[String]),
    postDirectionIsValid: (Boolean, List[String]),
    secondaryDesignatorIsValid: (Boolean, List[String]),
    secondaryValueIsValid: (Boolean, List[String]),
    suffixIsValid: (Boolean, List[String]),
    zipIsValid: (Boolean, List[String]),
    validZips: List[Zip]
)

// $COVERAGE-OFF$
object ZipResponse {
  /**
   * Sets each of the ten pairs to (false, empty) and validZips to empty, building a new instance
   * on every call.
   */
  def empty(): ZipResponse =
    ZipResponse(
      stateIsValid = (false, List.empty),
      cityIsValid = (false, List.empty),
      streetNameIsValid = (false, List.empty),
      streetNumberIsValid = (false, List.empty),
      preDirectionIsValid = (false, List.empty),
      postDirectionIsValid = (false, List.empty),
      secondaryDesignatorIsValid = (false, List.empty),
      secondaryValueIsValid = (false, List.empty),
      suffixIsValid = (false, List.empty),
      zipIsValid = (false, List.empty),
      validZips = List.empty
    )
}
