package com.vallelin.actors

import com.vallelin.models._

import scala.concurrent.ExecutionContext.Implicits._

// Request to save all uploaded items
case class UploadedItems(items: List[Item])
