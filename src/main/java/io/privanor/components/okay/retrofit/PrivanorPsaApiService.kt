package io.privanor.components.okay.retrofit

import io.privanor.components.data.dto.enrol.ChallengeVerifyRequest
import io.privanor.components.data.dto.enrol.EnrolFinalResponse
import io.privanor.components.data.dto.enrol.EnrolRequest
import io.privanor.components.data.dto.enrol.EnrolmentKeyRequest
import io.privanor.components.data.dto.enrol.EnrolmentResponse
import io.privanor.components.data.dto.enrol.InhouseBiometricEnrolmentVerifyPayload
import io.privanor.components.data.dto.enrol.PublicKeyResponse
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenRequest
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenResponse
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.LoginBiometricPayload
import io.privanor.components.data.dto.login.PinFallbackPayload
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.okay.data.model.AuthorizationResponse
import io.privanor.components.okay.data.model.BiometricConfigResponse
import io.privanor.components.okay.data.model.BiometricLoginPayload
import io.privanor.components.okay.data.model.BiometricLoginResponse
import io.privanor.components.okay.data.model.BiometricSetupPayload
import io.privanor.components.okay.data.model.BiometricStatusPayload
import io.privanor.components.okay.data.model.BiometricStatusResponse
import io.privanor.components.okay.data.model.EnrolOTPRequest
import io.privanor.components.okay.data.model.OkayBrandingPayload
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.OkayLinking
import io.privanor.components.okay.data.model.SessionPinfallbackData
import io.privanor.components.okay.data.model.ja_validation.Validation
import io.privanor.components.okay.data.model.otp.issue.OtpIssuePayload
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.okay.data.model.otp.verify.OTPVerifyPayload

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interface for the Privanor PSA API service.
 */
interface PrivanorPsaApiService {


    /**
     * Sends a POST request with the provided query parameters and returns a [Call] object
     * representing the response from the server.
     *
     * @param userExternalId The user's external ID as a query parameter.
     * @return A [Call] object representing the response from the server.
     */
    @POST("/link")
    fun linkUser(@Query("userExternalId") userExternalId: String?): Call<OkayLinking>

    /**
     * Sends a POST request with the provided query parameters and returns a [Call] object
     * representing the response from the server.
     *
     * @param userExternalId The user's external ID as a query parameter.
     * @return A [Call] object representing the response from the server.
     */
    @POST("/auth")
    fun authorizeTransaction(@Query("userExternalId") userExternalId: String?): Call<AuthorizationResponse>

    /**
     * Sends a POST request with the provided query parameters and returns a [Call] object
     * representing the response from the server.
     *
     * @param userExternalId The user's external ID as a query parameter.
     * @return A [Call] object representing the response from the server.
     */
    @POST("/auth/pin")
    fun authorizePinTransaction(@Query("userExternalId") userExternalId: String?): Call<AuthorizationResponse>

    /**
     * Links a device to the user's account.
     *
     * @param token The authorization token.
     * @param uiKey The UI key.
     * @param origin The origin.
     * @param biometricSetupPayload The biometric setup payload.
     * @return A [Call] object representing an [OkayLinking] object.
     */
    @POST("/app/secure/api/session/authentication_factors/biometric/setup")
    fun linkDevice(
        @Header("Authorization") token: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Body biometricSetupPayload: BiometricSetupPayload
    ): Call<OkayLinking>

    /**
     * Sends a POST request to issue a biometric login.
     *
     * @param uiKey The UI key.
     * @param origin The origin.
     * @param biometricLoginPayload The biometric login payload.
     * @return A [Call] object representing a [BiometricLoginResponse].
     */
    @POST("/app/secure/api/session/authentication_factors/biometric/issue")
    fun biometricIssue(
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Body biometricLoginPayload: BiometricLoginPayload
    ): Call<BiometricLoginResponse>

    /**
     * Builds a POST request to retrieve the Okay branding configuration and returns a [Call] object
     *
     * @param token The authorization token
     * @param uiKey The programme key
     * @param origin The origin URL
     * @param okayBrandingPayload The Okay branding payload
     * @return A [Call] object representing the response from the server
     */
    @POST("/app/secure/api/session/branding/okay/get")
    fun getBranding(
        @Header("Authorization") token: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Body okayBrandingPayload: OkayBrandingPayload
    ): Call<OkayBrandingResponse>

    /**
     * Builds a POST request to retrieve the biometrics branding configuration and returns a [Call] object
     *
     * @param token The authorization token
     * @param uiKey The programme key
     * @param origin The origin URL
     * @return A [Call] object representing the response from the server
     */
    @POST("/app/secure/api/session/branding/biometrics/get")
    fun getBrandingInHouse(
        @Header("Authorization") token: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
    ): Call<OkayBrandingResponse>

    /**
     * Paths that start with "/" resolve against the host of the base URL. Any path segment in the
     * base URL is therefore dropped. sessionId is URL-encoded into the path. The request is a POST
     * even though the path ends in "get". No Authorization header is sent.
     */
    @POST("/app/secure/api/session/status/okay/{sessionId}/get")
    fun sessionPinFallback(
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Path("sessionId") sessionId: String
    ): Call<SessionPinfallbackData>

    /**
     * This uses "origin" in lowercase while other calls use "Origin". HTTP header names are
     * case-insensitive, so both reach the server the same way. No Authorization header is sent.
     */
    @POST("/app/secure/api/session/biometric/attestation/validate")
    fun postAttestationValidate(
        @Header("programme-key") uiKey: String,
        @Header("origin") origin: String,
        @Body validatePayload: Validation,
    ): Call<PrivanorSecureLoginData>

    /**
     * This takes the same BiometricLoginPayload as biometricIssue and getBiometricConfigInHouse.
     * Only the path differs.
     */
    @POST("/app/secure/api/session/biometric/config/get")
    fun getBiometricConfig(@Header("programme-key") uiKey: String,
                           @Header("Origin") origin: String,
                           @Body biometricLoginPayload: BiometricLoginPayload): Call<BiometricConfigResponse>

    /**
     * Despite the name, this posts to config/sync. The request body is a BiometricStatusPayload
     * and the result is parsed as BiometricStatusResponse.
     */
    @POST("/app/secure/api/session/biometric/config/sync")
    fun getBiometricStatus(@Header("programme-key") uiKey: String,
                           @Header("Origin") origin: String,
                           @Body payload: BiometricStatusPayload
    ): Call<BiometricStatusResponse>

    /**
     * This call and doOTPVerify share the /biometric/enrol prefix, and both need the session token
     * in Authorization. The OTP this call issues is what doOTPVerify later submits.
     */
    @POST("/app/secure/api/session/biometric/enrol/start")
    fun requestForOTP(
        @Header("Authorization") token: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Body payload: OtpIssuePayload
    ): Call<OtpIssueResponse>

    /**
     * Verifies the OTP
     *
     * @param token The authorization token
     * @param uiKey The API key
     * @param origin The origin
     * @param payload The payload containing the OTP
     */
    @POST("/app/secure/api/session/biometric/enrol/verify")
    fun doOTPVerify(
        @Header("Authorization") token: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Body payload: OTPVerifyPayload
    ): Call<Void>

    /**
     * Represents a POST request to the `/app/secure/api/session/native_biometrics/config/update_device_token` API.
     *
     * @param origin The origin URL.
     * @param uiKey The user interface key.
     * @param updateDeviceTokenRequest The request body containing the new device token.
     * @return A [Call] object representing the response from the API.
     */
    @POST("/app/secure/api/session/native_biometrics/config/update_device_token")
    fun updateDeviceToken(
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Body updateDeviceTokenRequest: UpdateDeviceTokenRequest
    ): Call<UpdateDeviceTokenResponse>

    /**
     * Starts the enrolment process.
     *
     * The session token is provided as an HTTP header in the request.
     *
     * @return A Call object representing an instance of `io.privanor.components.data.dto.enrol.EnrolmentResponse`
     */
    @POST("/app/secure/api/session/native_biometrics/enrol/start")
    fun startEnrolment(
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Header("Authorization") token: String,
        @Header("X-Play-Integrity") integrityToken: String,
        @Body enrolRequest: EnrolRequest
    ): Call<EnrolmentResponse>

    /**
     * Creates a POST request to initiate an enrolment OTP challenge.
     *
     * @param origin The origin.
     * @param uiKey The programme key.
     * @param token The session token.
     * @param enrolOTPRequest The enrolment OTP request payload.
     * @param channel The channel to send the OTP through.
     * @return A Call object representing the response from the server.
     *
     */
    @POST("/app/secure/api/session/native_biometrics/enrol/otp/challenges/{channel}/start")
    fun enrolOtpChallenge(
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Header("Authorization") token: String,
        @Body enrolOTPRequest: EnrolOTPRequest,
        @Path("channel") channel: String
    ): Call<Unit>

    /**
     * This path has no /app/secure/api/session prefix, so it resolves directly under the host
     * root. Its signature is otherwise identical to getBiometricConfig.
     */
    @POST("/biometric/config/get")
    fun getBiometricConfigInHouse(@Header("programme-key") uiKey: String,
                           @Header("Origin") origin: String,
                           @Body biometricLoginPayload: BiometricLoginPayload): Call<BiometricConfigResponse>

    /**
     * Enrol the device
     *
     * @param origin The origin URL
     * @param uiKey The API key
     * @param token The authorization token
     * @param channel The OTP channel
     * @param enrolFinalRequest The enrol finalize request
     */
    @POST("/app/secure/api/session/native_biometrics/enrol/otp/challenges/{channel}/verify")
    fun enrolFinalize(
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Header("Authorization") token: String,
        @Path("channel") channel: String,
        @Body enrolFinalRequest: InhouseBiometricEnrolmentVerifyPayload
    ): Call<EnrolFinalResponse>

    /**
     * Logs the user in with the biometric
     *
     * @param origin The origin
     * @param uiKey The API key
     * @param challengeId The challenge ID
     * @param challengeVerifyRequest The challenge verify request
     */
    @POST("/app/secure/api/session/login_via_biometrics/challenges/{challengeId}/verify")
    fun loginViaBiometrics(
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Path("challengeId") challengeId: String,
        @Body challengeVerifyRequest: ChallengeVerifyRequest,
    ): Call<Unit>

    /**
     * This posts to a root-level path and sends no Origin or X-Play-Integrity header, unlike
     * startBiometricPSALoginInHouse, which takes the same body type.
     */
    @POST("/login_via_biometrics")
    fun startBiometricPSALogin(
        @Header("programme-key") uiKey: String,
        @Body biometricLoginPayload: LoginBiometricPayload
    ): Call<PrivanorSecureLoginData>

    /**
     * The token parameter is sent as X-Play-Integrity, not as Authorization. This call carries no
     * session token.
     */
    @POST("/app/secure/api/session/login_via_biometrics/start")
    fun startBiometricPSALoginInHouse(
        @Header("Origin") origin: String,
        @Header("X-Play-Integrity") token: String,
        @Header("programme-key") uiKey: String,
        @Body biometricLoginPayload: LoginBiometricPayload
    ): Call<PrivanorSecureLoginData>

    /**
     * The response type is Unit, so no model is read from the body. Callers must judge the outcome
     * from the HTTP status.
     */
    @POST("/app/secure/api/session/login_via_biometrics/pin_fallback")
    fun pinFallback(
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Body pinFallbackPayload: PinFallbackPayload
    ): Call<Unit>

    /**
     * This takes no body parameter and no Authorization header. Only origin and programme-key are
     * sent.
     */
    @POST("/app/secure/api/session/native_biometrics/config/get_public_key")
    fun getPublicKey(@Header("origin") origin: String,
                     @Header("programme-key") uiKey: String): Call<PublicKeyResponse>

    /**
     * This has the same headers as getPublicKey and also parses its response as PublicKeyResponse.
     * Only the path differs.
     */
    @POST("/app/secure/api/session/native_biometrics/config/get")
    fun getConfig(@Header("origin") origin: String,
                  @Header("programme-key") uiKey: String): Call<PublicKeyResponse>

    /**
     * Issues a challenge for a given challenge ID and returns a Call object representing the response from the server.
     *
     * @param token The authorization token.
     * @param origin The origin of the request.
     * @param uiKey The programme key.
     * @param challengeId The ID of the challenge to be issued.
     * @param enrolmentKeyRequest The payload of the challenge.
     * @return A Call object representing the response from the server.
     */
    @POST("/app/secure/api/session/native_biometrics/sca/challenges/{challengeId}/get")
    fun issueChallenge(
        @Header("Authorization") token: String,
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Path("challengeId") challengeId: String,
        @Body enrolmentKeyRequest: EnrolmentKeyRequest
    ): Call<ChallengeResponse>

    /**
     * Sends a POST request to verify a challenge response.
     *
     * @param token The authorization token for the request.
     * @param origin The origin of the request.
     * @param uiKey The programme key for the request.
     * @param challengeId The ID of the challenge to verify.
     * @param challengeVerifyRequest The body of the request.
     * @return A Retrofit Call object representing the response of the request.
     */
    @POST("/app/secure/api/session/native_biometrics/sca/challenges/{challengeId}/verify")
    fun challengeVerify(
        @Header("Authorization") token: String,
        @Header("origin") origin: String,
        @Header("programme-key") uiKey: String,
        @Path("challengeId") challengeId: String,
        @Body challengeVerifyRequest: ChallengeVerifyRequest,
    ): Call<Unit>
}
