/*
 * Stand-in for the Privanor backend's biometric login and transaction-challenge endpoints
 * (PrivanorPsaApiService: login_via_biometrics start, challenges verify and pin_fallback;
 * native_biometrics sca challenges get and verify). Every login start and every transaction gets a
 * challenge id and a fresh nonce; signatures of the nonce are checked with the device key
 * EnrolModule enrolled, and a fallback PIN is decrypted with the programme's server key and
 * compared with the user's passcode. Tests create pending transaction challenges with
 * createChallenge, as the backend does before it sends the push.
 */
package io.privanor.standin

import com.google.gson.JsonObject
import io.privanor.standin.EnrolModule.EnrolledDevice
import io.privanor.standin.StandInBackend.User
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class AuthModule(private val backend: StandInBackend, private val enrol: EnrolModule) : StandInBackend.Module {

    /** What a challenge approves; pushType is the challengeType its push carries. */
    enum class Kind(val pushType: String) {
        LOGIN("LOGIN"),
        OUTGOING_TRANSFER("PAYMENT_INITIATION"),
        PAYMENT_3DS("THREEDS_INITIATION"),
        BENEFICIARY("BENEFICIARY"),
    }

    /**
     * A pending approval. details are the transaction fields the app is shown; loginToken is the
     * session token a login start handed out, valid once the challenge is approved.
     */
    class Challenge(
        val id: String, val kind: Kind, val user: User, val nonce: String,
        val details: Map<String, Any?>, val loginToken: String? = null,
    ) {
        @Volatile var approved = false
    }

    val challenges = ConcurrentHashMap<String, Challenge>()
    private val identityIds = ConcurrentHashMap<User, Long>()
    private val nextIdentityId = AtomicLong(100_000)

    /**
     * A pending transaction challenge for user. The kind's own marker is added to details (the
     * transfer type of an outgoing transfer, the CREATE operation of a beneficiary change), as the
     * app tells the kinds apart by them.
     */
    fun createChallenge(user: User, kind: Kind, details: Map<String, Any?> = emptyMap()): Challenge {
        val marked = when (kind) {
            Kind.OUTGOING_TRANSFER -> details + ("transferType" to "outgoing_wire_transfers")
            Kind.BENEFICIARY -> details + ("operation" to "CREATE")
            else -> details
        }
        return Challenge(backend.newId(), kind, user, backend.newId(24), marked).also { challenges[it.id] = it }
    }

    override fun handle(request: RecordedRequest, path: String): MockResponse? {
        if (!path.startsWith(SESSION)) return null
        val endpoint = path.removePrefix(SESSION)
        val sca = SCA.matchEntire(endpoint)
        val loginVerify = LOGIN_VERIFY.matchEntire(endpoint)
        if (endpoint != LOGIN_START && endpoint != PIN_FALLBACK && sca == null && loginVerify == null) return null

        val psa = request.getHeader("programme-key")?.let { enrol.psaProgrammes[it] }
            ?: return backend.error(404, "PROGRAMME_NOT_FOUND")
        val body = backend.bodyJson(request)
        val device = body.text("enrolmentKey")?.let { enrol.enrolledDevices[it] }
            ?.takeIf { it.user.programme === psa.programme }
            ?: return backend.error(403, "Device not enrolled")

        return when {
            endpoint == LOGIN_START -> {
                val claims = PlayIntegrityStandIn.claims(request.getHeader("X-Play-Integrity"))
                if (claims?.get("cloudProjectNumber") != psa.projectNumber) return backend.error(401, "Invalid integrity token")
                if (body.text("deviceId") != device.deviceId) return backend.error(403, "Device not enrolled")
                val challenge = Challenge(backend.newId(), Kind.LOGIN, device.user, backend.newId(24), emptyMap(), backend.newId(24))
                challenges[challenge.id] = challenge
                val identity = mapOf("id" to identityId(device.user).toString(), "type" to "CONSUMER")
                backend.ok(
                    mapOf(
                        "credentials" to mapOf("id" to device.user.id, "type" to "USER"), "identity" to identity,
                        "token" to challenge.loginToken, "programmeId" to psa.programme.uiKey, "tokenType" to "AUTH",
                        "nonce" to challenge.nonce, "challengeId" to challenge.id,
                    )
                )
            }
            endpoint == PIN_FALLBACK -> {
                val challenge = challenges[body.text("challengeId")] ?: return backend.error(404, "Challenge not found")
                check(challenge, device, body.text("deviceId"), body.text("nonce"))?.let { return it }
                val pin = try {
                    Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                        init(Cipher.DECRYPT_MODE, psa.serverKeys.private)
                        String(doFinal(Base64.getDecoder().decode(body.text("pin"))))
                    }
                } catch (e: Exception) {
                    return backend.error(400, "PIN could not be decrypted")
                }
                if (pin != device.user.passcode) return backend.error(401, "Wrong passcode")
                approve(challenge)
            }
            loginVerify != null -> {
                val challenge = challenges[loginVerify.groupValues[1]]?.takeIf { it.kind == Kind.LOGIN }
                    ?: return backend.error(404, "Challenge not found")
                check(challenge, device, body.text("deviceId"), body.text("nonce")) ?: approve(challenge)
            }
            else -> {
                // The SCA calls act for the user of the bearer token, on that user's challenges.
                val user = backend.userOf(request)?.takeIf { it === device.user } ?: return backend.error(401, "Unknown bearer token")
                val challenge = challenges[sca!!.groupValues[1]]?.takeIf { it.user === user }
                    ?: return backend.error(404, "Challenge not found")
                if (sca.groupValues[2] == "get") return backend.ok(challenge.details + ("nonce" to challenge.nonce))
                if (challenge.kind == Kind.LOGIN) return backend.error(404, "Challenge not found")
                check(challenge, device, body.text("deviceId"), body.text("nonce")) ?: approve(challenge)
            }
        }
    }

    /** Null when the device may answer the challenge with this signature of its nonce. */
    private fun check(challenge: Challenge, device: EnrolledDevice, deviceId: String?, signature: String?): MockResponse? = when {
        challenge.user !== device.user || deviceId != device.deviceId -> backend.error(403, "Challenge belongs to another device")
        !enrol.verifies(device.publicKey, challenge.nonce, signature) -> backend.error(401, "Invalid nonce signature")
        else -> null
    }

    /** Approving a login makes its session token a bearer token of the user. */
    private fun approve(challenge: Challenge): MockResponse {
        challenge.approved = true
        challenge.loginToken?.let { backend.users[it] = challenge.user }
        return MockResponse().setResponseCode(204)
    }

    /** The numeric identity id login data carries, one per user. */
    private fun identityId(user: User): Long = identityIds.computeIfAbsent(user) { nextIdentityId.incrementAndGet() }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private companion object {
        const val SESSION = "/app/secure/api/session/"
        const val LOGIN_START = "login_via_biometrics/start"
        const val PIN_FALLBACK = "login_via_biometrics/pin_fallback"
        val LOGIN_VERIFY = Regex("login_via_biometrics/challenges/([^/]+)/verify")
        val SCA = Regex("native_biometrics/sca/challenges/([^/]+)/(get|verify)")
    }
}
