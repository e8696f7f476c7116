/*
 * Finishes an operation begun by Tracker.trackOperation, sending one end event with the start's id
 * and data plus a state and a duration.
 */
package io.privanor.analytics

import java.util.Date
import java.util.Locale

class TrackOperationResolveBlock internal constructor(
    private val tracker: Tracker,
    private val initialEvent: Event,
) {
    fun onProcessCompleted(operationData: Map<String, Any> = emptyMap()) {
        onProcessEnd("Completed", operationData)
    }

    fun onProcessFailed(operationData: Map<String, Any> = emptyMap()) {
        onProcessEnd("Failed", operationData)
    }

    private fun onProcessEnd(operationState: String, addingExtraData: Map<String, Any>) {
        val endEvent = initialEvent.copy(timestamp = Date())
        // Example: a start at 1000 ms and an end at 3500 ms give 2500 ms, formatted as "2.500";
        // Locale.UK keeps the decimal point a dot.
        val intervalMs = endEvent.timestamp.time - initialEvent.timestamp.time
        val duration = intervalMs / 1000.0

        // Later maps win on duplicate keys, so extra data overrides start data and the duration
        // keys override both.
        val mergedData = initialEvent.data + addingExtraData + mapOf(
            "duration" to String.format(Locale.UK, "%.3f", duration),
            "durationUnits" to "seconds",
        )

        val finalEvent = endEvent.copy(
            data = mergedData,
            operationState = operationState,
        )

        tracker.trackEvent(finalEvent)
    }
}
