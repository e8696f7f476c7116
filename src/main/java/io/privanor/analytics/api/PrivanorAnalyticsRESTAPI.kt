/*
 * Builds one OkHttp POST per event from the adapter's JSON, sends it synchronously and turns any
 * non-2xx status into an IOException, so every failure reaches the caller as an exception.
 */
package io.privanor.analytics.api

import io.privanor.analytics.Event
import io.privanor.components.analytics.api.EventTypeAdapter
import io.privanor.components.utils.PRIVANOR_BASE_URL
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts each event, as EventTypeAdapter writes it, to the analytics endpoint of the selected
 * environment. The base URL is read on every call, so it follows UXComponents.initialize's env.
 */
class PrivanorAnalyticsRESTAPI(
    private val client: OkHttpClient = OkHttpClient(),
) : PrivanorAnalyticsAPI {

    private val eventTypeAdapter = EventTypeAdapter()

    /**
     * Blocks until the endpoint answers; a non-2xx answer is thrown as IOException.
     */
    @Throws(IOException::class)
    override fun trackEvent(event: Event) {
        val request = Request.Builder()
            .url(PRIVANOR_BASE_URL.toHttpUrl().resolve(EVENTS_PATH)!!)
            .post(eventTypeAdapter.toJson(event).toRequestBody(JSON))
            .build()
        // execute blocks the calling thread; use closes the response, releasing its connection
        // even when the status check below throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Analytics endpoint answered ${response.code} for ${event.eventName}")
            }
        }
    }

    companion object {
        const val EVENTS_PATH = "/app/analytics/events"
        /**
         * Parsed once and reused for every request body.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
