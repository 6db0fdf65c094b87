/*
 * Declares Start, a single shared value carrying no data.
 */
package com.vallelin.actors

/**
 * Being a case object, it matches by identity in patterns.
 */
case object Start
