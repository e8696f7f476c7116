/*
 * Gives callers one process-wide entry point; both functions delegate to the Tracker built on
 * first use, which sends through the default REST API on the IO dispatcher.
 */
package io.privanor.analytics

/**
 * Every call forwards to the single shared PrivanorAnalytics instance.
 */
object Analytics {
    val shared: Tracker = PrivanorAnalytics()

    fun trackEvent(event: Event) {
        shared.trackEvent(event)
    }

    fun trackOperation(
        category: String,
        operationName: String,
        userId: String? = null,
        data: Map<String, Any>? = null,
    ): TrackOperationResolveBlock {
        // Returns the block that later sends the matching end event.
        return shared.trackOperation(category, operationName, userId = userId, data = data)
    }
}
