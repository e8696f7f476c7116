/*
 * Defines the event sink; the default trackOperation builds a start event, tags it with a fresh
 * operation id, sends it through trackEvent and returns a block for the end event.
 */
package io.privanor.analytics

import java.util.UUID

interface Tracker {
    fun trackEvent(event: Event)

    fun trackOperation(
        category: String,
        operationName: String,
        userId: String?,
        data: Map<String, Any>? = null,
    ): TrackOperationResolveBlock {
        val initialData = data ?: emptyMap()
        val operationId = UUID.randomUUID().toString()

        val startEvent = Event(
            eventName = operationName,
            category = category,
            userId = userId,
            data = initialData,
            operationState = "Start",
        ).copy(operationId = operationId)

        trackEvent(startEvent)

        // The block keeps this tracker, so the end event goes through the same trackEvent.
        return TrackOperationResolveBlock(
            tracker = this,
            initialEvent = startEvent,
        )
    }
}
