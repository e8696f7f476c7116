/*
 * Stand-in for the Privanor backend's analytics endpoint (POST /app/analytics/events): it checks
 * each posted event has a name and a category and keeps it, in arrival order, for tests to read.
 */
package io.privanor.standin

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class AnalyticsModule(private val backend: StandInBackend) : StandInBackend.Module {

    /** Events received and not yet taken by next(). */
    val events = LinkedBlockingQueue<JsonObject>()

    override fun handle(request: RecordedRequest, path: String): MockResponse? {
        if (path != "/app/analytics/events") return null
        if (request.method != "POST") return backend.error(405, "Events are posted")
        val event = try {
            backend.bodyJson(request)
        } catch (e: JsonParseException) {
            return backend.error(400, "Malformed event", e.message)
        }
        val missing = listOf("eventName", "category").filter { event.get(it)?.takeIf { v -> v.isJsonPrimitive } == null }
        if (missing.isNotEmpty()) return backend.error(400, "Invalid event", "Missing ${missing.joinToString()}")
        events.add(event)
        return MockResponse().setResponseCode(204)
    }

    /** The next event received, waiting up to timeoutMs for it; null if none came. */
    fun next(timeoutMs: Long = 5000): JsonObject? = events.poll(timeoutMs, TimeUnit.MILLISECONDS)
}
