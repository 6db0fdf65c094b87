/*
 * Empty marker trait; ConflictMessage and DeleteWebHook here extend it to share one type.
 */
package com.vallelin.actors

trait AskMessage
