/*
 * Immutable message pairing a collection id with a plan id string.
 */
package com.vallelin.actors

case class UpdatePlanId(collectionId:String, planId:String)
