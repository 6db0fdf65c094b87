package com.vallelin.actors

/**
 * A request to stream items out of a collection, such as ConsumeCollection or ConsumeExportFile.
 */
trait ConsumeOperation
