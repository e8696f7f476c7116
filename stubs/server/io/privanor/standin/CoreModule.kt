/*
 * Stand-in for the Privanor backend's secure-session endpoints (PrivanorApiService): association,
 * anonymous and authenticated tokenization, de-tokenization, the programme's passcode info and
 * the password logins. Values are kept in memory under fresh tokens.
 */
package io.privanor.standin

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CoreModule(private val backend: StandInBackend) : StandInBackend.Module {

    /** A tokenized value; owner is the user's bearer token, or null when made anonymously. */
    class Stored(val value: String, val owner: String?, val device: String?)

    /** Tokens by programme UI key, then by token. */
    val tokens = ConcurrentHashMap<String, ConcurrentHashMap<String, Stored>>()

    /** The random issued by the last associate, by the user's bearer token. */
    val randoms = ConcurrentHashMap<String, String>()

    /** Requests whose If-Match names an older SDK version are refused with 412. */
    var minimumSdkVersion = "2.0.0"

    override fun handle(request: RecordedRequest, path: String): MockResponse? {
        val multi = path == "/multi/login_with_password"
        if (!multi && !path.startsWith(SESSION)) return null
        val endpoint = if (multi) path else path.removePrefix(SESSION)
        if (endpoint !in ENDPOINTS) return null
        refusal(request)?.let { return it }
        val programme = backend.programmeOf(request)!!
        val body = backend.bodyJson(request)
        return when (endpoint) {
            "authentication/info" -> backend.ok(mapOf("type" to programme.passcodeType, "length" to programme.passcodeLength))
            "anon_tokenize" -> store(programme, body, null, body.text("enrolment_key"))
            "login_with_password" -> login(programme, body)
            "/multi/login_with_password" ->
                if (request.getHeader("api-key") in programme.apiKeys) login(programme, body)
                else backend.error(401, "Invalid api key")
            else -> {
                val user = backend.userOf(request)
                if (user == null || user.programme !== programme) return backend.error(401, "Unknown bearer token")
                when (endpoint) {
                    "associate" -> backend.ok(mapOf("random" to backend.newId().also { randoms[user.token] = it }))
                    "tokenize" -> if (matches(user, body)) store(programme, body, user.token, null) else backend.error(401, "Invalid random")
                    else -> detokenize(programme, user, body)
                }
            }
        }
    }

    /** 400 for a missing or unknown UI key, 403 for another Origin, 412 for an outdated SDK. */
    private fun refusal(request: RecordedRequest): MockResponse? {
        if (backend.programmeOf(request) == null) return backend.error(400, validation = "programme-key: unknown or missing")
        if (request.getHeader("Origin")?.trimEnd('/') != backend.baseUrl.trimEnd('/')) return backend.error(403, "Invalid Origin")
        val version = request.getHeader("If-Match")?.substringAfter("X-SDK-VERSION:", "") ?: ""
        if (version.isNotEmpty() && compareVersions(version, minimumSdkVersion) < 0) return backend.error(412, "Unsupported SDK version")
        return null
    }

    private fun matches(user: StandInBackend.User, body: JsonObject): Boolean =
        randoms[user.token].let { it != null && it == body.text("random") }

    /** Keeps each value of body.values under a new token and answers the tokens by field key. */
    private fun store(programme: StandInBackend.Programme, body: JsonObject, owner: String?, device: String?): MockResponse {
        val values = body.getAsJsonObject("values")
        if (values == null || values.size() == 0) return backend.error(400, "No values to tokenize", "values: must not be empty")
        val byToken = tokens.getOrPut(programme.uiKey) { ConcurrentHashMap() }
        val result = values.entrySet().associate { (field, entry) ->
            val token = backend.newId()
            byToken[token] = Stored(entry.asJsonObject.text("value") ?: "", owner, device)
            field to token
        }
        return backend.ok(mapOf("tokens" to result))
    }

    /** A user reads back tokens it made, or anonymous ones, with its current random. */
    private fun detokenize(programme: StandInBackend.Programme, user: StandInBackend.User, body: JsonObject): MockResponse {
        if (!matches(user, body)) return backend.error(401, "Invalid random")
        val stored = body.text("token")?.let { tokens[programme.uiKey]?.get(it) }
        if (stored == null || (stored.owner != null && stored.owner != user.token)) return backend.error(404, "Unknown token")
        return backend.ok(mapOf("value" to stored.value))
    }

    /** The password arrives as a token made anonymously on the logging-in device, or by the user. */
    private fun login(programme: StandInBackend.Programme, body: JsonObject): MockResponse {
        val email = body.text("email")
        val passwordToken = body.getAsJsonObject("password")?.text("value")
        if (email.isNullOrBlank() || passwordToken.isNullOrBlank()) {
            return backend.error(400, "Email and password are required", "email, password.value: must not be blank")
        }
        val stored = tokens[programme.uiKey]?.get(passwordToken)
        val user = backend.users.values.firstOrNull { it.programme === programme && it.email.equals(email, true) }
        val madeHere = stored?.owner?.let { it == user?.token } ?: (stored?.device == body.text("deviceId"))
        if (user == null || stored == null || !madeHere || stored.value != user.password) {
            return backend.error(401, "Invalid credentials")
        }
        return backend.ok(
            mapOf(
                "token" to user.token, "tokenType" to "AUTH", "programmeId" to programme.name,
                "identity" to mapOf("id" to user.id, "type" to "CONSUMER"),
                "credentials" to mapOf("id" to user.id, "type" to "ROOT"),
            )
        )
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private companion object {
        const val SESSION = "/app/secure/api/session/"
        val ENDPOINTS = setOf(
            "authentication/info", "anon_tokenize", "associate", "tokenize", "detokenize",
            "login_with_password", "/multi/login_with_password",
        )
    }
}
