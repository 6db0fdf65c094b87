/*
 * Lookup message keyed by one customer id string; it extends AskMessage.
 */
package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

case class FindByCustomerId(customerId: String) extends AskMessage
