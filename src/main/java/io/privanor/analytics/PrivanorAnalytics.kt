/*
 * Implements Tracker by handing each event to the API on its own coroutine, so trackEvent returns
 * immediately without ordering or delivery guarantees.
 */
package io.privanor.analytics

import io.privanor.analytics.api.PrivanorAnalyticsAPI
import io.privanor.analytics.api.PrivanorAnalyticsRESTAPI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

class PrivanorAnalytics(
    private val api: PrivanorAnalyticsAPI = PrivanorAnalyticsRESTAPI(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : Tracker {
    override fun trackEvent(event: Event) {
        // Each call creates a fresh scope; nothing here awaits or cancels the job.
        CoroutineScope(dispatcher).launch {
            try {
                api.trackEvent(event)
            } catch (_: Exception) {
                // Sending failures are ignored
            }
        }
    }
}
