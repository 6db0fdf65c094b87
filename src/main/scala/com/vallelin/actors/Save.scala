/*
 * Pairs an item with user and collection strings; tell defaults to true when omitted.
 */
package com.vallelin.actors

import com.vallelin.models._

case class Save(item:Item, user:String, collectionId:String, tell:Boolean=true)
