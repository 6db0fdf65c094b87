/*
 * String status codes a collection event can hold.
 */
package com.vallelin.models

object CollectionEventStatus {
  val ERROR = "error"
  val COMPLETE = "complete"
  val WAITING = "waiting"
  val PREPARING_FILE ="preparing_file"
  val LOADING = "loading"
  val WORKING = "working"
}
