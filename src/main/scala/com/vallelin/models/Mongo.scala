/*
 * A mixin giving the name of MongoDB's document identifier field, _id.
 */
package com.vallelin.models

trait Mongo {
  val idField = "_id"
}
