/*
 * Lists the PSA backend calls in three groups. Every call except verifyPin takes a callback for
 * its outcome instead of returning it. Most use PrivanorResult with ErrorResponse as the failure
 * type. startBiometricPinFallback uses a Kotlin Result instead, so its failure is a Throwable
 * rather than an ErrorResponse.
 */
package io.privanor.components.okay.data.repo

import io.privanor.components.PrivanorResult
import io.privanor.components.data.dto.enrol.ChallengeVerifyRequest
import io.privanor.components.data.dto.enrol.DeviceInfo
import io.privanor.components.data.dto.enrol.EnrolFinalResponse
import io.privanor.components.data.dto.enrol.EnrolmentResponse
import io.privanor.components.data.dto.enrol.InhouseBiometricEnrolmentVerifyPayload
import io.privanor.components.data.dto.enrol.PublicKeyResponse
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenRequest
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenResponse
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.LoginBiometricPayload
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.okay.data.model.BiometricConfigResponse
import io.privanor.components.okay.data.model.BiometricStatusResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.SessionPinfallbackData
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.utils.ErrorResponse

/**
 * The PSA backend calls. Each reports later through the given callback; see
 * RetrofitPrivanorPSARepo for the preconditions each one checks first.
 */
interface PrivanorPSARepo {

    /* Configuration and branding */

    fun fetchPublicKey(uiKey: String?, apiResult: PrivanorResult<PublicKeyResponse, ErrorResponse>)

    /**
     * Same result type as fetchPublicKey, and both accept a null uiKey.
     */
    fun getConfig(uiKey: String?, apiResult: PrivanorResult<PublicKeyResponse, ErrorResponse>)

    fun fetchBranding(token: String, apiResult: PrivanorResult<OkayBrandingResponse, ErrorResponse>)

    /**
     * Unlike most calls here, the listener comes before the flag, so callers passing arguments by
     * position must keep this order.
     */
    fun getBiometricConfig(
        apiResponseListener: PrivanorResult<BiometricConfigResponse, ErrorResponse>,
        useInhouseBiometric: Boolean,
    )

    fun getBiometricStatus(status: String, apiResponseListener: PrivanorResult<BiometricStatusResponse, ErrorResponse>)

    fun fetchSessionStatus(sessionId: String, privanorResult: PrivanorResult<SessionPinfallbackData, ErrorResponse>)

    /* Enrolment */

    fun startEnrolment(
        uiKey: String,
        authToken: String,
        integrityToken: String,
        deviceInfo: DeviceInfo,
        apiResponseListener: PrivanorResult<EnrolmentResponse?, ErrorResponse>,
    )

    /**
     * Success carries Unit, so the callback only tells that the call succeeded.
     */
    fun enrolOtpChallenge(channel: String, authToken: String, deviceId: String, apiResult: PrivanorResult<Unit, ErrorResponse>)

    fun enrolFinalize(
        enrolFinalRequest: InhouseBiometricEnrolmentVerifyPayload,
        token: String,
        channel: String,
        apiResult: PrivanorResult<EnrolFinalResponse, ErrorResponse>,
    )

    /**
     * Neither OTP call takes the device id or random that OtpIssuePayload and OTPVerifyPayload
     * carry; only the token and, for verify, the code are passed.
     */
    fun issueOTP(token: String, apiResponseListener: PrivanorResult<OtpIssueResponse, ErrorResponse>)

    fun verifyOTP(token: String, verificationCode: String, apiResponseListener: PrivanorResult<String, ErrorResponse>)

    fun fetchBiometricSetup(token: String, deviceID: String, apiResult: PrivanorResult<String, ErrorResponse>)

    /**
     * The only enrolment call with no token parameter; everything it sends is inside the request
     * object.
     */
    fun updateDeviceToken(
        updateDeviceTokenRequest: UpdateDeviceTokenRequest,
        apiResult: PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse>,
    )

    /* Login and challenges */

    fun postBiometricIssue(deviceID: String, apiResult: PrivanorResult<String, ErrorResponse>)

    fun jsonAttestationValidation(
        payload: String,
        algo: String,
        kid: String,
        signature: String,
        apiResponseListener: PrivanorResult<PrivanorSecureLoginData, ErrorResponse>,
    )

    /**
     * Success delivers the same PrivanorSecureLoginData type as jsonAttestationValidation.
     */
    fun startBiometricPSALogin(
        token: String,
        data: LoginBiometricPayload,
        listener: PrivanorResult<PrivanorSecureLoginData, ErrorResponse>,
    )

    fun issueChallenge(challengeId: String, apiResult: PrivanorResult<ChallengeResponse, ErrorResponse>)

    fun challengeVerify(
        challengeId: String,
        challengeVerifyRequest: ChallengeVerifyRequest,
        apiResult: PrivanorResult<Unit, ErrorResponse>,
    )

    /**
     * Same parameters and result as challengeVerify, so swapping the two still compiles; only the
     * name tells them apart.
     */
    fun loginViaBiometrics(
        challengeId: String,
        challengeVerifyRequest: ChallengeVerifyRequest,
        apiResult: PrivanorResult<Unit, ErrorResponse>,
    )

    /**
     * Takes the PIN and nonce already encrypted and signed as bytes, whereas verifyPin takes them
     * as plain strings.
     */
    fun startBiometricPinFallback(encryptedPin: ByteArray, signedNonce: ByteArray, callback: (Result<Unit>) -> Unit)

    /**
     * Blocks until the server answers, so it runs off the main thread. Sends the PIN encrypted with
     * the server's public key and the nonce signed with the enrolment key; throws when the PIN is
     * refused or cannot be checked.
     */
    fun verifyPin(nonce: String, pin: String)
}
