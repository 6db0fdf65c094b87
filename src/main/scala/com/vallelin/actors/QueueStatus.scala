package com.vallelin.actors

import scala.concurrent.ExecutionContext.Implicits._
