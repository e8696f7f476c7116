/*
 * Checks that analytics events leave the SDK in the agreed JSON shape. It covers
 * Analytics.trackEvent and trackOperation, the PrivanorAnalyticsTracker helpers, the
 * EventTypeAdapter writer and the fingerprint that Event.initialize stores. @Before starts a
 * StandInBackend with an AnalyticsModule, points the sandbox at it and initialises the components.
 * analytics.next() then hands back each posted event as a JsonObject in arrival order, so a test
 * checks events one at a time and can use a short timeout to show nothing else arrived. The
 * tracker is a singleton with a lazily built session, which the tests reach by reflection.
 */
package io.privanor.components.analytics

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.privanor.analytics.Analytics
import io.privanor.analytics.Event
import io.privanor.analytics.PrivanorAnalytics
import io.privanor.analytics.api.PrivanorAnalyticsRESTAPI
import io.privanor.components.UXComponents
import io.privanor.components.analytics.api.EventTypeAdapter
import io.privanor.components.utils.ENV
import io.privanor.components.utils.PRIVANOR_BASE_URL
import io.privanor.components.utils.SessionUtil
import io.privanor.standin.AnalyticsModule
import io.privanor.standin.StandInBackend
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend()
    private val analytics = AnalyticsModule(backend)

    @Before
    fun setUp() {
        // start() comes before baseUrl is read, and both come before initialize so the components
        // see this backend's URL.
        backend.install(analytics).start()
        ENV.SANDBOX.value = backend.baseUrl
        UXComponents.initialize(context, ENV.SANDBOX, "ui-analytics")
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * next() fails the test with "no event arrived" when the module hands back null instead of an
     * event.
     */
    private fun next(): JsonObject = assertNotNullValue(analytics.next())
    /**
     * The !! cannot throw, since assertNotNull has already failed the test on null.
     */
    private fun <T> assertNotNullValue(value: T?): T = value.also { assertNotNull("no event arrived", it) }!!
    private fun json(text: String) = JsonParser.parseString(text)

    /**
     * The SessionUtil the tracker built on first use. An app has one Application; Robolectric
     * makes a new one per test, so the tracker may hold an earlier test's preferences.
     */
    private fun trackerSession(): SessionUtil {
        // A Kotlin lazy property keeps its Lazy in a field named after the property with
        // "$delegate". Reading value builds the SessionUtil if the tracker had not used it yet.
        val field = PrivanorAnalyticsTracker::class.java.getDeclaredField("sessionUtil\$delegate")
        field.isAccessible = true
        return (field.get(PrivanorAnalyticsTracker) as Lazy<*>).value as SessionUtil
    }

    @Test
    fun trackEventDeliversTheEventWithItsContext() {
        // Timestamps are whole seconds, so the window runs from this second to the second after
        // the event arrives.
        val before = System.currentTimeMillis() / 1000
        // The null "reader" entry is dropped, so the sent data holds only {"documents":2}.
        Analytics.trackEvent(Event("terms_opened", "kyc", data = mapOf("documents" to 2, "reader" to null)))

        val event = next()
        assertEquals("terms_opened", event["eventName"].asString)
        assertEquals("kyc", event["category"].asString)
        // Any new Event carries the same sessionId, so the id belongs to the process, not to one
        // event.
        assertEquals(Event("any", "any").sessionId, event["sessionId"].asString)
        assertTrue(event["timestamp"].asLong in before..System.currentTimeMillis() / 1000)
        val device = event["device"].asJsonObject
        assertTrue(device["os"].asString.startsWith("Android"))
        assertTrue(device["fingerprint"].asString.isNotBlank())
        // The fingerprint must be a real value, not the "Not set" text.
        assertNotEquals("Not set", device["fingerprint"].asString)
        assertEquals(json("""{"platform":"Android","version":"2.4.0"}"""), event["sdk"])
        assertEquals(context.packageName, event["app"].asJsonObject["bundleId"].asString)
        assertEquals(json("""{"documents":2}"""), event["data"])
    }

    @Test
    fun trackOperationPairsStartAndEndEvents() {
        // A Start event is sent when the operation begins and a Failed event when onProcessFailed
        // runs. They are keyed by state because their arrival order is not assumed.
        val operation = Analytics.trackOperation("enrolment", "enrolment", data = mapOf("step" to "otp"))
        operation.onProcessFailed(mapOf("reason" to "wrong code"))

        val events = listOf(next(), next()).associateBy { it["operationState"].asString }
        val start = events.getValue("Start")
        val end = events.getValue("Failed")
        assertTrue(start["operationId"].asString.isNotBlank())
        assertEquals(start["operationId"], end["operationId"])
        val data = end["data"].asJsonObject
        // The end event joins the start data with the failure data and adds the duration, for
        // example "0.012" with unit "seconds".
        assertEquals("otp", data["step"].asString)
        assertEquals("wrong code", data["reason"].asString)
        assertEquals("seconds", data["durationUnits"].asString)
        assertTrue(data["duration"].asString.matches(Regex("""\d+\.\d{3}""")))
    }

    @Test
    fun trackerEventsCarryTheDeviceId() {
        PrivanorAnalyticsTracker.trackStartEnrolment()

        val event = next()
        assertEquals(AnalyticsErrorCodes.EVENT_START_ENROLLMENT, event["eventName"].asString)
        assertEquals(AnalyticsErrorCodes.CATEGORY_ENROLLMENT, event["category"].asString)
        // Tracker events carry only the deviceId, which equals the inHouseFingerprint of the
        // tracker's own session.
        assertEquals(json("""{"deviceId":"${trackerSession().inHouseFingerprint}"}"""), event["data"])
    }

    @Test
    fun networkErrorCategoryFollowsTheStepAndChallengeEventsCarryTheStoredId() {
        // The step name picks the category: "Enrol_start" gives enrolment and "login" gives
        // biometrics login. A null error code leaves errorCode out of data.
        PrivanorAnalyticsTracker.trackNetworkError("Enrol_start", "ENR_001", null)
        assertEquals(AnalyticsErrorCodes.CATEGORY_ENROLLMENT, next()["category"].asString)

        PrivanorAnalyticsTracker.trackNetworkError("login", null, "timeout")
        val login = next()
        assertEquals(AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN, login["category"].asString)
        assertFalse(login["data"].asJsonObject.has("errorCode"))

        // The challenge id is written into the tracker's own session, because that is where
        // trackChallengeDetailsFetched reads it from to fill scaChallengeId.
        trackerSession().challengeId = "challenge-7"
        PrivanorAnalyticsTracker.trackChallengeDetailsFetched()
        val challenge = next()
        assertEquals(AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW, challenge["category"].asString)
        assertEquals("challenge-7", challenge["data"].asJsonObject["scaChallengeId"].asString)
    }

    @Test
    fun userConsentResolvesTheEnrolmentOperation() {
        // A declined consent ends the given operation as Failed, with the decline answer as the
        // reason.
        PrivanorAnalyticsTracker.trackUserConsentDeclined(Analytics.trackOperation("enrolment", "enrolment"), "No")

        val end = listOf(next(), next()).single { it["operationState"].asString != "Start" }
        assertEquals("Failed", end["operationState"].asString)
        assertEquals("No", end["data"].asJsonObject["reason"].asString)
    }

    @Test
    fun blankNamesSendNothing() {
        // track is private and is called by reflection with its six parameters; a blank event name
        // or an empty category sends nothing.
        val track = PrivanorAnalyticsTracker::class.java.getDeclaredMethod(
            "track", String::class.java, String::class.java, Map::class.java,
            String::class.java, String::class.java, String::class.java
        ).apply { isAccessible = true }
        track.invoke(PrivanorAnalyticsTracker, " ", "enrolment", emptyMap<String, Any>(), null, null, null)
        track.invoke(PrivanorAnalyticsTracker, "start", "", emptyMap<String, Any>(), null, null, null)

        PrivanorAnalyticsTracker.trackStartEnrolment()

        // If either blank call had sent an event, it would have arrived first. The 300 ms wait
        // then shows nothing else follows.
        assertEquals(AnalyticsErrorCodes.EVENT_START_ENROLLMENT, next()["eventName"].asString)
        assertNull(analytics.next(timeoutMs = 300))
    }

    @Test
    fun aFailingEndpointNeverReachesTheCaller() {
        val bare = StandInBackend() // no analytics module: every post is answered 404
        bare.start()
        try {
            PRIVANOR_BASE_URL = bare.baseUrl
            val event = Event("start_enrolment", "enrolment")
            // Called directly, the REST client throws IOException when the backend answers 404.
            assertThrows(IOException::class.java) { PrivanorAnalyticsRESTAPI().trackEvent(event) }

            // With the Unconfined dispatcher the post runs on this thread, yet trackEvent still
            // returns without throwing, as does the tracker call below.
            PrivanorAnalytics(dispatcher = Dispatchers.Unconfined).trackEvent(event)
            PrivanorAnalyticsTracker.trackStartEnrolment()

            // Three posts reached the server, one from each of the calls above, so the failing
            // endpoint was called and not skipped. Each takeRequest waits up to five seconds.
            repeat(3) { assertNotNull(bare.server.takeRequest(5, TimeUnit.SECONDS)) }
        } finally {
            bare.shutdown()
        }
    }

    @Test
    fun eventTypeAdapterWritesTheFixedShape() {
        val event = Event(
            "otp_challenge_failed", "enrolment", userId = "user-1", timestamp = Date(1_700_000_000_123),
            data = mapOf("attempt" to 2, "detail" to mapOf("codes" to listOf("a", 1)), "missing" to null),
            operationState = "Failed", operationId = "op-1",
        )

        val written = json(EventTypeAdapter().toJson(event)).asJsonObject
        assertEquals(
            setOf("eventName", "category", "sessionId", "timestamp", "userId", "operationState", "operationId",
                "device", "sdk", "app", "data"),
            written.keySet()
        )
        // Milliseconds become whole seconds: 1_700_000_000_123 / 1000 gives 1_700_000_000,
        // dropping the 123 ms.
        assertEquals(1_700_000_000L, written["timestamp"].asLong)
        assertEquals("user-1", written["userId"].asString)
        assertEquals(setOf("os", "model", "fingerprint"), written["device"].asJsonObject.keySet())
        assertEquals(setOf("bundleId", "version"), written["app"].asJsonObject.keySet())
        // Nested maps and mixed lists are written as they are, and the null "missing" entry is
        // dropped.
        assertEquals(json("""{"attempt":2,"detail":{"codes":["a",1]}}"""), written["data"])
        // A null event is written as the JSON literal null.
        assertEquals("null", EventTypeAdapter().toJson(null))
    }

    @Test
    fun eventInitializeKeepsTheStoredFingerprint() {
        val prefs = context.getSharedPreferences("io.privanor.sdk.analytics", Context.MODE_PRIVATE)
        // Clearing the preferences makes the first initialize store a new fingerprint. The second
        // call must keep it rather than replace it.
        prefs.edit().clear().commit()

        Event.initialize(context)
        val first = prefs.getString("deviceFingerprint", null)
        assertNotNull(first)
        Event.initialize(context)
        assertEquals(first, prefs.getString("deviceFingerprint", null))
        assertEquals(context.packageName, Event("any", "any").appBundleId)
    }
}
