/*
 * Stand-in for the Privanor backend's biometric enrolment endpoints (PrivanorPsaApiService:
 * native_biometrics config / enrol / update_device_token, biometric enrol and config, branding,
 * authentication_factors/biometric/setup). Each programme registered here gets a server RSA key
 * pair, a Play Integrity project number and its branding. SMS codes go to an outbox instead of a
 * phone. A device is enrolled once its OTP and its signature of the enrol/start nonce check out;
 * its public key is kept in enrolledDevices for the login and challenge endpoints.
 */
package io.privanor.standin

import com.google.gson.JsonObject
import io.privanor.standin.StandInBackend.Programme
import io.privanor.standin.StandInBackend.User
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class EnrolModule(private val backend: StandInBackend, private val core: CoreModule) : StandInBackend.Module {

    /** A programme with biometrics set up. branding holds OkayBrandingResponse's fields. */
    class PsaProgramme(val programme: Programme, val serverKeys: KeyPair, val projectNumber: String) {
        val branding = ConcurrentHashMap(
            mapOf(
                "backgroundColor" to "#FFFFFF", "textColor" to "#212121",
                "confirmButtonColor" to "#1976D2", "confirmTextColor" to "#FFF",
                "declineButtonColor" to "#E0E0E0", "declineTextColor" to "#212121",
            )
        )
    }

    /** A device whose key enrolment completed; login signatures are checked with publicKey. */
    class EnrolledDevice(val deviceId: String, val user: User, val publicKey: PublicKey, val enrolmentKey: String)

    /** A text message the backend sent; code is the one-time code in it. */
    class Sms(val phoneNumber: String, val code: String)

    val psaProgrammes = ConcurrentHashMap<String, PsaProgramme>()
    val outbox = CopyOnWriteArrayList<Sms>()

    /** Enrolled devices by enrolment key. */
    val enrolledDevices = ConcurrentHashMap<String, EnrolledDevice>()

    /** Push (FCM) tokens by device id. */
    val deviceTokens = ConcurrentHashMap<String, String>()

    // Pending state by "user token|device id": the enrol/start nonce, the last code sent, and
    // devices that passed the standard OTP check.
    private val nonces = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val verified = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()

    /** Sets biometrics up for a programme: its server key pair and project number. */
    fun register(programme: Programme): PsaProgramme {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val projectNumber = (1..12).joinToString("") { (if (it == 1) 1 + random.nextInt(9) else random.nextInt(10)).toString() }
        return PsaProgramme(programme, keys, projectNumber).also { psaProgrammes[programme.uiKey] = it }
    }

    override fun handle(request: RecordedRequest, path: String): MockResponse? {
        val endpoint = when {
            path == "/biometric/config/get" -> "biometric/config/get"
            path.startsWith(SESSION) -> path.removePrefix(SESSION)
            else -> return null
        }
        val challenge = CHALLENGE.matchEntire(endpoint)
        if (endpoint !in ENDPOINTS && challenge == null) return null
        val psa = request.getHeader("programme-key")?.let { psaProgrammes[it] }
        if (psa == null) {
            return if (endpoint == "biometric/config/get") backend.error(409, "1") else backend.error(404, "PROGRAMME_NOT_FOUND")
        }
        if (request.getHeader("Origin")?.trimEnd('/') != backend.baseUrl.trimEnd('/')) return backend.error(403, "Invalid Origin")
        val body = backend.bodyJson(request)
        val user = backend.userOf(request)?.takeIf { it.programme === psa.programme }
        when (endpoint) {
            "native_biometrics/config/get_public_key" -> return backend.ok(publicKey(psa))
            "native_biometrics/config/get" -> return backend.ok(
                publicKey(psa) + mapOf("passcodeLength" to psa.programme.passcodeLength, "projectNumber" to psa.projectNumber)
            )
            "branding/biometrics/get" -> return if (user == null) backend.error(401, "Unknown bearer token") else backend.ok(psa.branding)
        }
        val deviceId = body.text("deviceId") ?: return backend.error(400, "deviceId is required", "deviceId: must not be blank")
        if (endpoint == "biometric/config/get" || endpoint == "native_biometrics/config/update_device_token") {
            val device = enrolledDevices.values.firstOrNull { it.deviceId == deviceId && it.user.programme === psa.programme }
            if (endpoint == "biometric/config/get") {
                if (device == null) return backend.error(409, "2")
                return backend.ok(
                    mapOf(
                        "extUserId" to device.user.id, "publicKeyBase64" to publicKey(psa)["publicKey"],
                        "retriesCount" to 3, "passcodeLength" to psa.programme.passcodeLength,
                    )
                )
            }
            val token = body.text("registrationToken") ?: return backend.error(400, "registrationToken is required")
            deviceTokens[deviceId] = token
            return backend.ok(mapOf("readyForEnrolment" to (device != null)))
        }
        // The rest act for the user named by the bearer token.
        if (user == null) return backend.error(401, "Unknown bearer token")
        val key = "${user.token}|$deviceId"
        if (endpoint.startsWith("biometric/") || endpoint.startsWith("authentication_factors/")) {
            if (core.randoms[user.token] != body.text("random")) return backend.error(401, "Invalid random")
        }
        return when (endpoint) {
            "native_biometrics/enrol/start" -> {
                val claims = PlayIntegrityStandIn.claims(request.getHeader("X-Play-Integrity"))
                if (claims?.get("cloudProjectNumber") != psa.projectNumber) return backend.error(401, "Invalid integrity token")
                val phone = user.phoneNumber ?: return backend.error(409, "User has no mobile number")
                val nonce = backend.newId().also { nonces[key] = it }
                // A restart while a code is pending (the OTP screen's resend) sends a new code.
                if (codes.containsKey(key)) sendCode(key, phone)
                backend.ok(mapOf("nonce" to nonce, "maskedPhoneNumber" to mask(phone), "config" to mapOf("verificationStep" to "SMS_OTP")))
            }
            "biometric/enrol/start" -> {
                val phone = user.phoneNumber ?: return backend.error(409, "User has no mobile number")
                sendCode(key, phone)
                backend.ok(mapOf("maskedPhoneNumber" to mask(phone)))
            }
            "biometric/enrol/verify" -> {
                if (codes[key] == null || codes[key] != body.text("verificationCode")) return backend.error(400, "Invalid verification code")
                codes.remove(key)
                verified += key
                MockResponse().setResponseCode(204)
            }
            "authentication_factors/biometric/setup" -> {
                if (key !in verified) return backend.error(409, "Device not verified")
                val linkingCode = (1..8).joinToString("") { random.nextInt(10).toString() }
                backend.ok(
                    mapOf(
                        "linkingCode" to linkingCode, "linkingQrImg" to "privanor://link/$linkingCode",
                        "status" to mapOf("code" to 0, "message" to "Linking code issued"), "errorCode" to "",
                    )
                )
            }
            else -> {
                if (challenge!!.groupValues[1] != "SMS_OTP") return backend.error(400, "Unsupported channel ${challenge.groupValues[1]}")
                val nonce = nonces[key] ?: return backend.error(409, "Enrolment not started")
                if (challenge.groupValues[2] == "start") {
                    val phone = user.phoneNumber ?: return backend.error(409, "User has no mobile number")
                    sendCode(key, phone)
                    return MockResponse().setResponseCode(204)
                }
                if (codes[key] == null || codes[key]?.toInt() != body.get("verificationCode")?.asInt) {
                    return backend.error(400, "Invalid verification code")
                }
                val publicKey = try {
                    KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(body.text("publicKey"))))
                } catch (e: Exception) {
                    return backend.error(400, "Invalid public key")
                }
                if (!verifies(publicKey, nonce, body.text("nonce"))) return backend.error(400, "Invalid nonce signature")
                nonces.remove(key)
                codes.remove(key)
                val enrolmentKey = backend.newId(32)
                enrolledDevices[enrolmentKey] = EnrolledDevice(deviceId, user, publicKey, enrolmentKey)
                backend.ok(mapOf("enrolmentKey" to enrolmentKey))
            }
        }
    }

    /** Whether signature (Base64) is the SHA256withRSA signature of the nonce's UTF-8 bytes. */
    fun verifies(publicKey: PublicKey, nonce: String, signature: String?): Boolean = try {
        Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(nonce.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (e: Exception) {
        false
    }

    private fun sendCode(key: String, phone: String) {
        val code = (1..6).joinToString("") { (if (it == 1) 1 + random.nextInt(9) else random.nextInt(10)).toString() }
        codes[key] = code
        outbox += Sms(phone, code)
    }

    private fun publicKey(psa: PsaProgramme): Map<String, Any> =
        mapOf("publicKey" to Base64.getEncoder().encodeToString(psa.serverKeys.public.encoded), "publicKeyVersion" to 1)

    private fun mask(phone: String): String = "*".repeat((phone.length - 4).coerceAtLeast(0)) + phone.takeLast(4)

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private companion object {
        const val SESSION = "/app/secure/api/session/"
        val CHALLENGE = Regex("native_biometrics/enrol/otp/challenges/([^/]+)/(start|verify)")
        val ENDPOINTS = setOf(
            "native_biometrics/config/get_public_key", "native_biometrics/config/get", "native_biometrics/config/update_device_token",
            "native_biometrics/enrol/start", "branding/biometrics/get", "biometric/enrol/start", "biometric/enrol/verify",
            "biometric/config/get", "authentication_factors/biometric/setup",
        )
    }
}
