/*
 * Stand-in for the Privanor backend, which can't be had here: a small working server on
 * 127.0.0.1 (okhttp's MockWebServer) that tests and the README example start in-process. Each
 * area of the API is a Module in this folder; the shared state every module reads — programmes
 * known by UI key and users known by bearer token — lives here.
 */
package io.privanor.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInBackend : Dispatcher() {

    /** One area of the API: answers the requests it knows, null for the others. */
    fun interface Module {
        fun handle(request: RecordedRequest, path: String): MockResponse?
    }

    /** A programme (tenant) the backend knows by its UI key. */
    class Programme(
        val uiKey: String,
        val name: String,
        var passcodeType: String = "PASSCODE",
        var passcodeLength: Int = 4,
        val apiKeys: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    )

    /** A user of a programme, known by the bearer token its app sends. */
    class User(
        val programme: Programme,
        val email: String,
        val password: String,
        val token: String,
        var phoneNumber: String? = null,
        var passcode: String = "1234",
        val id: String = "user-" + token.takeLast(8),
    )

    val server = MockWebServer()
    val programmes = ConcurrentHashMap<String, Programme>()
    val users = ConcurrentHashMap<String, User>()
    private val modules = CopyOnWriteArrayList<Module>()
    private val random = SecureRandom()
    val gson = Gson()

    init {
        server.dispatcher = this
    }

    /** Starts on 127.0.0.1 with a free port; the returned URL is what ENV.value is set to. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return baseUrl
    }

    val baseUrl: String get() = server.url("/").toString()

    private val stopped = java.util.concurrent.atomic.AtomicBoolean()

    /** Stops the server. MockWebServer calls this on its dispatcher too once stopped: that call does nothing. */
    override fun shutdown() {
        if (!stopped.getAndSet(true)) server.shutdown()
    }

    fun install(module: Module): StandInBackend = apply { modules += module }

    fun addProgramme(uiKey: String, name: String = "Programme $uiKey"): Programme =
        Programme(uiKey, name).also { programmes[uiKey] = it }

    fun addUser(programme: Programme, email: String, password: String, phoneNumber: String? = null): User =
        User(programme, email, password, newId(24), phoneNumber).also { users[it.token] = it }

    /** A fresh unguessable id, URL-safe. */
    fun newId(bytes: Int = 16): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    /** The programme named by the request's programme-key header, if known. */
    fun programmeOf(request: RecordedRequest): Programme? = request.getHeader("programme-key")?.let { programmes[it] }

    /** The user named by the request's bearer token, if known. */
    fun userOf(request: RecordedRequest): User? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { users[it] }

    fun bodyJson(request: RecordedRequest): JsonObject {
        val text = request.body.clone().readUtf8()
        return if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
    }

    fun json(code: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(if (body is String) body else gson.toJson(body))

    fun ok(body: Any): MockResponse = json(200, body)

    /** An error in the shape the library's error mapping reads: message and validation. */
    fun error(code: Int, message: String? = null, validation: String? = null): MockResponse =
        json(code, mapOf("message" to message, "validation" to validation).filterValues { it != null })

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty()
        for (module in modules) {
            module.handle(request, path)?.let { return it }
        }
        return error(404, "No route for ${request.method} $path")
    }
}
