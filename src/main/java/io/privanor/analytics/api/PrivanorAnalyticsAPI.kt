/*
 * Implementations can report a failed delivery only by throwing, since trackEvent returns nothing.
 */
package io.privanor.analytics.api

import io.privanor.analytics.Event

/**
 * Delivers one event to the analytics backend. PrivanorAnalytics calls it off the main thread
 * and ignores what it throws.
 */
interface PrivanorAnalyticsAPI {
    fun trackEvent(event: Event)
}
