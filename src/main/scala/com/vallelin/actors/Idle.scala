package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._

/**
 * Not sealed, so matches on State get no exhaustiveness warnings.
 */
trait State
/**
 * One of three State values, alongside Waiting and Run.
 */
case object Idle extends State
