/*
 * Wraps the PSA HTTP endpoints behind PrivanorPSARepo: session status, branding, device linking,
 * attestation, biometric config and status, OTP, enrolment, challenges, biometric login and PIN
 * fallback. Most methods first read the UI key from SessionUtil and report a failure at once when
 * it is missing. Otherwise they build a payload from SessionUtil values such as fingerprints, the
 * random key, the enrolment key, the challenge id and the token, and enqueue a Retrofit call
 * against PRIVANOR_BASE_URL. Each callback turns a transport failure into an ErrorResponse with a
 * fixed message and passes a 2xx body to onSuccess. Other statuses go through handleErrors,
 * sometimes with the message replaced by status code. verifyPin is the one blocking method: it
 * encrypts and signs locally, then waits on a latch for startBiometricPinFallback to answer, so
 * SessionUtil must already hold its keys.
 */
package io.privanor.components.okay.data.repo

import android.util.Base64
import io.privanor.components.PrivanorResult
import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import io.privanor.components.data.dto.enrol.ChallengeVerifyRequest
import io.privanor.components.data.dto.enrol.DeviceInfo
import io.privanor.components.data.dto.enrol.EnrolFinalResponse
import io.privanor.components.data.dto.enrol.EnrolRequest
import io.privanor.components.data.dto.enrol.EnrolmentKeyRequest
import io.privanor.components.data.dto.enrol.EnrolmentResponse
import io.privanor.components.data.dto.enrol.ErrorResponseException
import io.privanor.components.data.dto.enrol.InhouseBiometricEnrolmentVerifyPayload
import io.privanor.components.data.dto.enrol.PublicKeyResponse
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenRequest
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenResponse
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.LoginBiometricPayload
import io.privanor.components.data.dto.login.PinFallbackPayload
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.okay.data.model.BiometricConfigResponse
import io.privanor.components.okay.data.model.BiometricLoginPayload
import io.privanor.components.okay.data.model.BiometricLoginResponse
import io.privanor.components.okay.data.model.BiometricSetupPayload
import io.privanor.components.okay.data.model.BiometricStatusPayload
import io.privanor.components.okay.data.model.BiometricStatusResponse
import io.privanor.components.okay.data.model.EnrolOTPRequest
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.OkayLinking
import io.privanor.components.okay.data.model.SessionPinfallbackData
import io.privanor.components.okay.data.model.ja_validation.Validation
import io.privanor.components.okay.data.model.otp.issue.OtpIssuePayload
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.okay.data.model.otp.verify.OTPVerifyPayload
import io.privanor.components.okay.retrofit.RetrofitWrapper
import io.privanor.components.okay.retrofit.PrivanorPsaApiService
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil
import io.privanor.components.utils.PRIVANOR_BASE_URL
import io.privanor.components.utils.PrivanorErrorUtil.handleErrors
import io.privanor.components.weavrbiometric.PrivanorPsaManager
import java.util.concurrent.CountDownLatch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit-backed PrivanorPSARepo. Each method returns at once; the result arrives later through the
 * given callback when the enqueued call finishes. Precondition failures, such as a missing UI key,
 * are reported synchronously before any request is made.
 */
class RetrofitPrivanorPSARepo(
    val sessionUtil: SessionUtil,
    apiService: PrivanorPsaApiService? = null,
) : PrivanorPSARepo {

    /**
     * This wrapper is built even when an apiService is injected; in this class it is used only to
     * make the default service on the next line.
     */
    private val retrofitWrapper = RetrofitWrapper()
    /**
     * An injected service takes precedence over the wrapper's. Every request in this class goes
     * through this one instance.
     */
    private val psaApiService = apiService ?: retrofitWrapper.psaApiService()

    /**
     * Looks up a PIN-fallback session by id. A null UI key fails synchronously and no request is
     * made; otherwise the key is read again from SessionUtil when the call is built.
     */
    override fun fetchSessionStatus(
        sessionId: String,
        privanorResult: PrivanorResult<SessionPinfallbackData, ErrorResponse>
    ) {
        if (sessionUtil.getUIKey() == null) {
            privanorResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // The arguments are the UI key, the base URL and then the session id, in the order the
            // service method declares them.
            psaApiService.sessionPinFallback(sessionUtil.getUIKey(),PRIVANOR_BASE_URL,sessionId).enqueue(
                object : Callback<SessionPinfallbackData> {
                    override fun onFailure(call: Call<SessionPinfallbackData>, t: Throwable) {
                        // Any transport failure, such as no connectivity or a timeout, becomes
                        // this fixed message, and the Throwable's detail is dropped.
                        privanorResult.onFailure(ErrorResponse(message = "Network Error"))
                    }

                    override fun onResponse(
                        call: Call<SessionPinfallbackData>,
                        response: Response<SessionPinfallbackData>
                    ) {
                        if (response.isSuccessful) {
                            // A 2xx status passes the body unchanged. Retrofit gives null when
                            // there is no body, so onSuccess may receive null.
                            privanorResult.onSuccess(response.body())
                        } else {
                            // Handle errors when response is not successful
                            handleErrors(response) { errorResponse ->
                                if (errorResponse.code == 404) {
                                    // A 404 keeps its code but swaps the message, so a missing
                                    // session reads "Session not Found" rather than the text
                                    // handleErrors produced.
                                    privanorResult.onFailure(
                                        ErrorResponse(errorResponse.code, message = "Session not Found")
                                    )
                                } else {
                                    // Every other error status passes through with the
                                    // ErrorResponse that handleErrors built.
                                    privanorResult.onFailure(errorResponse)
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Asks the server to issue a biometric login challenge for the caller's deviceID and reports
     * only the challenge id.
     */
    override fun postBiometricIssue(
        deviceID: String,
        apiResult: PrivanorResult<String, ErrorResponse>,
    ) {
        // Reading the key once into a local val lets Kotlin smart-cast it to non-null for the
        // request below.
        val uiKey = sessionUtil.getUIKey()
        if (uiKey == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // Here the payload carries the deviceID given by the caller, whereas
            // getBiometricConfig fills the same payload type from SessionUtil fingerprints.
            psaApiService
                .biometricIssue(uiKey, PRIVANOR_BASE_URL, BiometricLoginPayload(deviceID))
                .enqueue(
                    object : Callback<BiometricLoginResponse> {
                        override fun onFailure(
                            call: Call<BiometricLoginResponse>,
                            t: Throwable,
                        ) {
                            // This message includes the Throwable's localized message. When that
                            // is null, the string template writes the text "null".
                            apiResult.onFailure(
                                ErrorResponse(
                                    message = "Error making request to Server ${t.localizedMessage}",
                                ),
                            )
                        }

                        override fun onResponse(
                            call: Call<BiometricLoginResponse>,
                            response: Response<BiometricLoginResponse>,
                        ) {
                            if (response.isSuccessful) {
                                // A success with no body, or with a body lacking challengeId,
                                // yields null rather than a failure.
                                val id = response.body()?.challengeId
                                apiResult.onSuccess(id)
                            } else {
                                handleErrors(response) { errorResponse ->
                                    apiResult.onFailure(errorResponse)
                                }
                            }
                        }
                    },
                )
        }
    }

    /**
     * Fetches in-house branding, authorised by the caller's token as a Bearer header together with
     * the UI key.
     */
    override fun fetchBranding(
        token: String,
        apiResult: PrivanorResult<OkayBrandingResponse, ErrorResponse>,
    ) {
        val uiKey = sessionUtil.getUIKey()
        if (uiKey == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // The "Bearer " prefix is added here, so token must be the raw value: passing "Bearer
            // x" would send "Bearer Bearer x".
            psaApiService.getBrandingInHouse("Bearer $token",uiKey, PRIVANOR_BASE_URL).enqueue(
                object : Callback<OkayBrandingResponse> {
                    override fun onFailure(
                        call: Call<OkayBrandingResponse>,
                        t: Throwable,
                    ) {
                        // Transport failures map to the fixed message "Server Error" with no code.
                        apiResult.onFailure(ErrorResponse(message = "Server Error"))
                    }

                    override fun onResponse(
                        call: Call<OkayBrandingResponse>,
                        response: Response<OkayBrandingResponse>,
                    ) {
                        if (response.isSuccessful) {
                            apiResult.onSuccess(response.body())
                        } else {
                            handleErrors(response) { errorResponse ->
                                apiResult.onFailure(errorResponse)
                            }
                        }
                    }
                },
            )
        }
    }

    /**
     * Links the device for biometrics and reports the server's linking code as a string.
     */
    override fun fetchBiometricSetup(
        token: String,
        deviceID: String,
        apiResult: PrivanorResult<String, ErrorResponse>,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // A missing random key is sent as an empty string rather than stopping the request.
            // The device id is the caller's deviceID.
            psaApiService
                .linkDevice(
                    "Bearer $token",
                    sessionUtil.getUIKey(),
                    PRIVANOR_BASE_URL,
                    BiometricSetupPayload(deviceID, sessionUtil.getRandomKey() ?: ""),
                ).enqueue(
                    object : Callback<OkayLinking> {
                        override fun onFailure(
                            call: Call<OkayLinking>,
                            t: Throwable,
                        ) {
                            apiResult.onFailure(
                                ErrorResponse(
                                    message = "Error making request to Server ${t.localizedMessage}",
                                ),
                            )
                        }

                        override fun onResponse(
                            call: Call<OkayLinking>,
                            response: Response<OkayLinking>,
                        ) {
                            if (response.isSuccessful) {
                                // toString on a null linkingCode, or on a missing body, produces
                                // the text "null", so on success the listener always gets a
                                // non-null string.
                                apiResult.onSuccess(response.body()?.linkingCode.toString())
                            } else {
                                handleErrors(response) { errorResponse ->
                                    apiResult.onFailure(errorResponse)
                                }
                            }
                        }
                    },
                )
        }
    }

    /**
     * Sends an attestation, given as payload, algorithm, key id and signature, for server
     * validation and reports the secure login data.
     */
    override fun jsonAttestationValidation(
        payload: String,
        algo: String,
        kid: String,
        signature: String,
        apiResponseListener: PrivanorResult<PrivanorSecureLoginData, ErrorResponse>,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResponseListener.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // kid goes into the nested header, while payload, algo and signature fill
            // Validation.Data by position and must follow its constructor order. The standard
            // device fingerprint is sent alongside the data.
            val validationPayload =
                Validation(Validation.Data(header = Validation.Data.Header(kid), payload, algo,
                    signature), sessionUtil.getFingerPrint())
            psaApiService
                .postAttestationValidate(
                    sessionUtil.getUIKey(),
                    PRIVANOR_BASE_URL,
                    validationPayload,
                ).enqueue(
                    object : Callback<PrivanorSecureLoginData> {
                        override fun onFailure(
                            call: Call<PrivanorSecureLoginData>,
                            t: Throwable,
                        ) {
                            // As in the other status calls, a transport failure yields a fixed
                            // message with no code.
                            apiResponseListener.onFailure(ErrorResponse(message = "Network Error!"))
                        }

                        override fun onResponse(
                            call: Call<PrivanorSecureLoginData>,
                            response: Response<PrivanorSecureLoginData>,
                        ) {
                            if (response.isSuccessful) {
                                apiResponseListener.onSuccess(response.body())
                            } else {
                                handleErrors(response) { errorResponse ->
                                    apiResponseListener.onFailure(errorResponse)
                                }
                            }
                        }
                    },
                )
        }
    }

    /**
     * Fetches the biometric configuration, choosing the in-house or the standard endpoint from
     * useInhouseBiometric.
     */
    override fun getBiometricConfig(
        apiResponseListener: PrivanorResult<BiometricConfigResponse, ErrorResponse>,
        useInhouseBiometric: Boolean,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResponseListener.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
            return
        } else {
            (
                if (useInhouseBiometric) {
                    // The in-house branch identifies the device by the in-house fingerprint and
                    // the other branch by the standard fingerprint; both wrap it in the same
                    // payload type.
                    psaApiService.getBiometricConfigInHouse(
                        sessionUtil.getUIKey(),
                        PRIVANOR_BASE_URL,
                        BiometricLoginPayload(sessionUtil.getInHouseFingerprint()),
                    )
                } else {
                    psaApiService.getBiometricConfig(
                        sessionUtil.getUIKey(),
                        PRIVANOR_BASE_URL,
                        BiometricLoginPayload(sessionUtil.getFingerPrint()),
                    )
                }
            ).enqueue(
                object : Callback<BiometricConfigResponse> {
                    override fun onResponse(
                        call: Call<BiometricConfigResponse>,
                        response: Response<BiometricConfigResponse>,
                    ) {
                        if (response.isSuccessful) {
                            apiResponseListener.onSuccess(response.body())
                        } else {
                            handleErrors(response) { errorResponse ->
                                if (errorResponse.code == 409) {
                                    // A 409 carries a reason digit in its message, which is mapped
                                    // to a name. For example, message "2" becomes
                                    // DEVICE_NOT_ENROLLED, while "0" and any unlisted value become
                                    // Undefined.
                                    when (errorResponse.message) {
                                        "0" -> {
                                            errorResponse.message = "Undefined"
                                        }
                                        "1" -> {
                                            errorResponse.message = "PROGRAMME_NOT_FOUND"
                                        }
                                        "2" -> {
                                            errorResponse.message = "DEVICE_NOT_ENROLLED"
                                        }
                                        "3" -> {
                                            errorResponse.message = "ENCRYPTION_ERROR"
                                        }
                                        else -> {
                                            errorResponse.message = "Undefined"
                                        }
                                    }
                                }
                                // Every non-2xx status reaches the listener; only the message of a
                                // 409 is rewritten.
                                apiResponseListener.onFailure(errorResponse)
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<BiometricConfigResponse>,
                        t: Throwable,
                    ) {
                        apiResponseListener.onFailure(ErrorResponse(message = "Network Error!"))
                    }
                },
            )
        }
    }

    /**
     * Reports the server's biometric status for this device, sending the caller's status string as
     * okayEnrolled along with the standard fingerprint.
     */
    override fun getBiometricStatus(
        status: String,
        apiResponseListener: PrivanorResult<BiometricStatusResponse, ErrorResponse>,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResponseListener.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // sdkVersion is fixed at 2 in every status request.
            psaApiService
                .getBiometricStatus(
                    sessionUtil.getUIKey(),
                    PRIVANOR_BASE_URL,
                    BiometricStatusPayload(sessionUtil.getFingerPrint(), okayEnrolled = status,
                        sdkVersion = 2),
                ).enqueue(
                    object : Callback<BiometricStatusResponse> {
                        override fun onResponse(
                            call: Call<BiometricStatusResponse>,
                            response: Response<BiometricStatusResponse>,
                        ) {
                            if (response.isSuccessful) {
                                apiResponseListener.onSuccess(response.body())
                            } else {
                                handleErrors(response) { errorResponse ->
                                    if (errorResponse.code == 400) {
                                        // A 400 from this endpoint is reported as biometrics not
                                        // enabled for the programme, replacing the server's
                                        // message; other statuses keep theirs.
                                        errorResponse.message = "Biometric not enabled for this programme"
                                    }
                                    apiResponseListener.onFailure(errorResponse)
                                }
                            }
                        }

                        override fun onFailure(
                            call: Call<BiometricStatusResponse>,
                            t: Throwable,
                        ) {
                            apiResponseListener.onFailure(ErrorResponse(message = "Network Error!"))
                        }
                    },
                )
        }
    }

    /**
     * Requests an OTP for this device, sending the fingerprint and random key with the caller's
     * token as a Bearer header.
     */
    override fun issueOTP(
        token: String,
        apiResponseListener: PrivanorResult<OtpIssueResponse, ErrorResponse>,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResponseListener.onFailure(
                ErrorResponse(null, "UXComponents need to be initialised")
            )
        } else {
            // As in fetchBiometricSetup, a missing random key is sent as an empty string.
            psaApiService
                .requestForOTP(
                    "Bearer $token",
                    sessionUtil.getUIKey(),
                    PRIVANOR_BASE_URL,
                    OtpIssuePayload(sessionUtil.getFingerPrint(), sessionUtil.getRandomKey() ?: ""),
                ).enqueue(
                    object : Callback<OtpIssueResponse> {
                        override fun onResponse(
                            call: Call<OtpIssueResponse>,
                            response: Response<OtpIssueResponse>,
                        ) {
                            if (response.isSuccessful) {
                                apiResponseListener.onSuccess(response.body())
                            } else {
                                handleErrors(response) { errorResponse ->
                                    if (errorResponse.code == 400) {
                                        // This is the same 400 rewrite as in the status call, so
                                        // callers of both see one message for that case.
                                        errorResponse.message = "Biometric not enabled for this programme"
                                    }
                                    apiResponseListener.onFailure(errorResponse)
                                }
                            }
                        }

                        override fun onFailure(
                            call: Call<OtpIssueResponse>,
                            t: Throwable,
                        ) {
                            apiResponseListener.onFailure(ErrorResponse(message = "Network Error!"))
                        }
                    },
                )
        }
    }

    /**
     * Verifies an OTP for this device. The endpoint returns no body, so success is reported as the
     * literal string "Success".
     */
    override fun verifyOTP(
        token: String,
        verificationCode: String,
        apiResponseListener: PrivanorResult<String, ErrorResponse>,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResponseListener.onFailure(
                ErrorResponse(null, "UXComponents need to be initialised")
            )
        } else {
            // The payload pairs the code with the same fingerprint and random key used by
            // issueOTP, so both calls describe the same device.
            psaApiService
                .doOTPVerify(
                    "Bearer $token",
                    sessionUtil.getUIKey(),
                    PRIVANOR_BASE_URL,
                    OTPVerifyPayload(
                        sessionUtil.getFingerPrint(),
                        sessionUtil.getRandomKey() ?: "",
                        verificationCode,
                    ),
                ).enqueue(
                    object : Callback<Void> {
                        override fun onResponse(
                            call: Call<Void>,
                            response: Response<Void>,
                        ) {
                            if (response.isSuccessful) {
                                apiResponseListener.onSuccess("Success")
                            } else {
                                // A 400 here is the server's word on the code, such as a wrong
                                // one, and keeps its message.
                                handleErrors(response) { errorResponse ->
                                    apiResponseListener.onFailure(errorResponse)
                                }
                            }
                        }

                        override fun onFailure(
                            call: Call<Void>,
                            t: Throwable,
                        ) {
                            apiResponseListener.onFailure(ErrorResponse(message = "Network Error!"))
                        }
                    },
                )
        }
    }

    /**
     * Starts enrolment with a UI key supplied by the caller rather than read from SessionUtil. For
     * that reason it makes no null check and always sends the request.
     */
    override fun startEnrolment(
        uiKey: String,
        authToken: String,
        integrityToken: String,
        deviceInfo: DeviceInfo,
        apiResponseListener: PrivanorResult<EnrolmentResponse?, ErrorResponse>,
    ) {
        // The device id is the in-house fingerprint, the same id the PIN fallback and the in-house
        // config call send.
        val request =
            EnrolRequest(
                deviceId = sessionUtil.getInHouseFingerprint(),
                deviceInfo = deviceInfo,
            )
        // Named arguments put each header value in its matching parameter, whatever order the
        // service declares them in.
        psaApiService.startEnrolment(
            origin = PRIVANOR_BASE_URL,
            uiKey = uiKey,
            token = "Bearer $authToken",
            integrityToken = integrityToken,
            enrolRequest = request,
        ).enqueue(object : Callback<EnrolmentResponse?> {
            override fun onFailure(call: Call<EnrolmentResponse?>, t: Throwable) {
                // Handle network failure
                apiResponseListener.onFailure(
                    ErrorResponse(
                        message = "Network Error: ${t.localizedMessage}"
                    )
                )
            }

            override fun onResponse(
                call: Call<EnrolmentResponse?>,
                response: Response<EnrolmentResponse?>
            ) {
                if (response.isSuccessful) {
                    val enrolmentResponse = response.body()
                    // The response type is nullable, so a success without a body is passed on as
                    // null.
                    apiResponseListener.onSuccess(enrolmentResponse)
                } else {
                    // Handle errors based on response codes
                    handleErrors(response) { errorResponse ->
                        when (response.code()) {
                            // The message is chosen from response.code(), the HTTP status, and
                            // overwrites the text handleErrors set. For example, a 409 reads
                            // "Conflict: Already Enrolled" and a 422 falls to "Unexpected Error".
                            400 -> errorResponse.message = "Bad Request"
                            401 -> errorResponse.message = "Unauthorized: Missing or Invalid Headers"
                            403 -> errorResponse.message = "Forbidden: Access Denied"
                            409 -> errorResponse.message = "Conflict: Already Enrolled"
                            500 -> errorResponse.message = "Internal Server Error"
                            else -> errorResponse.message = "Unexpected Error"
                        }
                        apiResponseListener.onFailure(errorResponse)
                    }
                }
            }
        })
    }

    /**
     * Sends the caller's device-token request. Here the base URL comes before the UI key, the
     * reverse of fetchSessionStatus.
     */
    override fun updateDeviceToken(
        updateDeviceTokenRequest: UpdateDeviceTokenRequest,
        apiResult: PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse>,
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            psaApiService.updateDeviceToken(PRIVANOR_BASE_URL,sessionUtil.getUIKey(), updateDeviceTokenRequest).enqueue(
                object : Callback<UpdateDeviceTokenResponse> {
                    override fun onFailure(call: Call<UpdateDeviceTokenResponse>, t: Throwable) {
                        apiResult.onFailure(
                            ErrorResponse(
                                message = "Network Error: ${t.localizedMessage}"
                            )
                        )
                    }

                    override fun onResponse(
                        call: Call<UpdateDeviceTokenResponse>,
                        response: Response<UpdateDeviceTokenResponse>
                    ) {
                        if (response.isSuccessful) {
                            apiResult.onSuccess(response.body())
                        } else {
                            handleErrors(response) { errorResponse ->
                                apiResult.onFailure(errorResponse)
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Asks for an enrolment OTP to be sent over the given channel for deviceId, with the caller's
     * token as a Bearer header.
     */
    override fun enrolOtpChallenge(channel: String, authToken: String, deviceId: String, apiResult: PrivanorResult<Unit,ErrorResponse>) {
        if (sessionUtil.getUIKey() == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // The arguments are the base URL, the UI key, the Bearer token, the request body and
            // then the channel last.
            psaApiService.enrolOtpChallenge(PRIVANOR_BASE_URL,sessionUtil.getUIKey(),
                "Bearer $authToken", EnrolOTPRequest(deviceId), channel).enqueue(object :
                Callback<Unit> {
                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    apiResult.onFailure(
                        ErrorResponse(
                            message = "Network Error: ${t.localizedMessage}"
                        )
                    )
                }

                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                    // Success passes the body as Retrofit converted it; for a Unit response type
                    // this may be null.
                    if(response.isSuccessful) apiResult.onSuccess(response.body())
                    else handleErrors(response) {errorResponse ->
                        apiResult.onFailure(errorResponse)
                    }
                }

            })
        }
    }

    /**
     * Completes in-house enrolment with the verify payload over the given channel and reports the
     * final response.
     */
    override fun enrolFinalize(
        enrolFinalRequest: InhouseBiometricEnrolmentVerifyPayload,
        token: String,
        channel: String,
        apiResult: PrivanorResult<EnrolFinalResponse,ErrorResponse>
    ) {
        if (sessionUtil.getUIKey() == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
        } else {
            // The channel comes before the request body.
            psaApiService.enrolFinalize(PRIVANOR_BASE_URL,sessionUtil.getUIKey(), "Bearer $token",
                channel, enrolFinalRequest).enqueue(object : Callback<EnrolFinalResponse> {
                override fun onFailure(call: Call<EnrolFinalResponse>, t: Throwable) {
                    apiResult.onFailure(
                        ErrorResponse(
                            message = "Network Error: ${t.localizedMessage}"
                        )
                    )
                }

                override fun onResponse(
                    call: Call<EnrolFinalResponse>,
                    response: Response<EnrolFinalResponse>
                ) {
                    if(response.isSuccessful) apiResult.onSuccess(response.body())
                    else handleErrors(response) { errorResponse ->
                        apiResult.onFailure(errorResponse)
                    }
                }

            })
        }
    }

    /**
     * Verifies a challenge with the stored session token. The lambda only maps the helper's
     * arguments onto the service's parameter order.
     */
    override fun challengeVerify(
        challengeId: String,
        challengeVerifyRequest: ChallengeVerifyRequest,
        apiResult: PrivanorResult<Unit, ErrorResponse>,
    ) {
        // The lambda's parameters shadow challengeId and challengeVerifyRequest, and the helper
        // hands the same values back to them.
        handleChallengeApiCall(
            apiCall = { token, baseUrl, uiKey, challengeId, challengeVerifyRequest ->
                psaApiService.challengeVerify(token, baseUrl, uiKey, challengeId, challengeVerifyRequest)
            },
            challengeId,
            challengeVerifyRequest,
            apiResult,
        )
    }
    /**
     * Answers a login challenge without a token: the lambda discards its first argument, and
     * tokenRequired = false skips the token check.
     */
    override fun loginViaBiometrics(
        challengeId: String,
        challengeVerifyRequest: ChallengeVerifyRequest,
        apiResult: PrivanorResult<Unit, ErrorResponse>,
    ) {
        handleChallengeApiCall(
            apiCall = { _, baseUrl, uiKey, challengeId, challengeVerifyRequest ->
                psaApiService.loginViaBiometrics(baseUrl, uiKey, challengeId, challengeVerifyRequest)

            },
            challengeId,
            challengeVerifyRequest,
            apiResult,
            tokenRequired = false,
        )
    }

    /**
     * Starts an in-house biometric login. The token is passed exactly as given, without the
     * "Bearer " prefix that other calls here add.
     */
    override fun startBiometricPSALogin(
        token: String,
        biometricLoginPayload: LoginBiometricPayload,
        apiResult: PrivanorResult<PrivanorSecureLoginData, ErrorResponse>,
    ) {
        // The early return keeps uiKey smart-cast to non-null for the request below.
        val uiKey = sessionUtil.getUIKey()
        if (uiKey == null) {
            apiResult.onFailure(
                ErrorResponse(message = "UXComponents need to be initialised")
            )
            return
        }

        // The arguments are the base URL, the token, the UI key and then the payload.
        psaApiService.startBiometricPSALoginInHouse(PRIVANOR_BASE_URL,token,uiKey,biometricLoginPayload).enqueue(
            object : Callback<PrivanorSecureLoginData> {
                override fun onFailure(call: Call<PrivanorSecureLoginData>, t: Throwable) {
                    apiResult.onFailure(
                        ErrorResponse(
                            message = "Network Error: ${t.localizedMessage}"
                        )
                    )
                }

                override fun onResponse(
                    call: Call<PrivanorSecureLoginData>,
                    response: Response<PrivanorSecureLoginData>
                ) {
                    if (response.isSuccessful) {
                        apiResult.onSuccess(response.body())
                    } else {
                        handleErrors(response) { errorResponse ->
                            apiResult.onFailure(errorResponse)
                        }
                    }
                }
            }
        )
    }

    /**
     * This method reports through a Kotlin Result rather than PrivanorResult. Failures are wrapped in
     * ErrorResponseException so callers can still read the ErrorResponse. The preconditions are
     * checked in order: UI key, enrolment key, challenge id. Only the first one missing is
     * reported, and nothing is sent.
     */
    override fun startBiometricPinFallback(
        encryptedPin: ByteArray,
        signedNonce: ByteArray,
        callback: (Result<Unit>) -> Unit,
    ) {
        val uiKey = sessionUtil.getUIKey()
        if (uiKey == null) {
            callback(Result.failure(ErrorResponseException(
                ErrorResponse(message = "UXComponents need to be initialised")
            )))
            return
        }
        val enrolmentKey = sessionUtil.getEnrolmentKey()
        if (enrolmentKey == null) {
            callback(Result.failure(ErrorResponseException(
                ErrorResponse(message = "Enrolment Key not found")
            )))
            return
        }
        val challengeId = sessionUtil.getChallengeId()
        if (challengeId == null) {
            callback(Result.failure(ErrorResponseException(
                ErrorResponse(message = "ChallengeId not found")
            )))
            return
        }
        // Base64.DEFAULT wraps its output every 76 characters and ends it with a newline, so the
        // newlines are stripped. A 256-byte ciphertext encodes to 344 characters, which DEFAULT
        // splits into lines of 76, 76, 76, 76 and 40 with five newlines. The stored enrolment key
        // is stripped the same way.
        psaApiService.pinFallback(
            PRIVANOR_BASE_URL,
            uiKey,
            PinFallbackPayload(
                pin = encodeBase64(encryptedPin).replace("\n", ""),
                nonce = encodeBase64(signedNonce).replace("\n", ""),
                deviceId = sessionUtil.getInHouseFingerprint(),
                enrolmentKey = enrolmentKey.replace("\n", ""),
                challengeId = challengeId,
            )
        ).enqueue(
            object : Callback<Unit> {

                override fun onFailure(call: Call<Unit>, t: Throwable) {
                    callback(Result.failure(ErrorResponseException(
                        ErrorResponse(message = "Network Error: ${t.localizedMessage}")
                    )))
                }

                override fun onResponse(
                    call: Call<Unit>,
                    response: Response<Unit>
                ) {
                    if (response.isSuccessful) {
                        // An empty 2xx body is enough; the server's reply content is not read.
                        callback(Result.success(Unit))
                    } else {
                        handleErrors(response) { errorResponse ->
                            callback(
                                Result.failure(ErrorResponseException(errorResponse))
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * The server key comes from PrivanorPsaManager.getServerPublicKeyBase64, which waits on this
     * repo's callback thread, so this must not run there either. Failures are thrown as they come:
     * ErrorResponseException from the server, CryptographyException or JCA errors from the keys.
     */
    override fun verifyPin(nonce: String, pin: String) {
        // When the key is null, this throws before any encryption, signing or network work.
        val serverPublicKey = PrivanorPsaManager.getServerPublicKeyBase64()
            ?: throw ErrorResponseException(ErrorResponse(message = "Server public key not available"))
        val keyManager = PrivanorPsaManager.rsaKeyManager
        // pin.toByteArray() uses UTF-8, and the bytes are encrypted with the server's public key
        // using RSA PKCS#1 v1.5 padding.
        val encryptedPin = keyManager.publicKeyFromBase64(serverPublicKey)
            .encrypt(pin.toByteArray(), EncryptionAlgorithm.RSAPKCS1)
        // The UTF-8 nonce bytes are signed with SHA256withRSA using the key pair stored under
        // ENROLMENT_KEY_ALIAS.
        val signedNonce = keyManager.keyPair(PrivanorPsaManager.ENROLMENT_KEY_ALIAS)
            .sign(nonce.toByteArray(), SignatureAlgorithm.SHA256withRSA)

        // The latch turns the callback API into a blocking call; its single count is released by
        // the callback.
        val latch = CountDownLatch(1)
        // result needs a starting value because the compiler cannot see that the lambda assigns it
        // before await returns.
        var result: Result<Unit> = Result.failure(IllegalStateException("PIN fallback gave no answer"))
        // If a precondition fails, the callback runs on this same thread before await, so the
        // count is already zero and await returns at once.
        startBiometricPinFallback(encryptedPin, signedNonce) {
            result = it
            latch.countDown()
        }
        // await has no timeout, so this thread waits until the callback runs.
        latch.await()
        // Returns normally on success; otherwise it rethrows the exception carried by the failure,
        // an ErrorResponseException from startBiometricPinFallback.
        result.getOrThrow()
    }

    /**
     * Fetches the server public key using a UI key supplied by the caller, which may be null;
     * executeApiCall handles the response.
     */
    override fun fetchPublicKey(
        uiKey: String?,
        apiResult: PrivanorResult<PublicKeyResponse, ErrorResponse>
    ) {
        if (uiKey == null) {
            apiResult.onFailure(
                ErrorResponse(
                    message = "UXComponents need to be initialised"
                )
            )
        } else {
            val apiCall = psaApiService.getPublicKey(PRIVANOR_BASE_URL, uiKey)
            executeApiCall(apiCall, apiResult)
        }
    }

    /**
     * Follows the same flow as fetchPublicKey against the config endpoint, and its response is
     * also typed as PublicKeyResponse.
     */
    override fun getConfig(
        uiKey: String?,
        apiResult: PrivanorResult<PublicKeyResponse, ErrorResponse>
    ) {
        if (uiKey == null) {
            apiResult.onFailure(
                ErrorResponse(
                    message = "UXComponents need to be initialised"
                )
            )
        } else {
            val apiCall = psaApiService.getConfig(PRIVANOR_BASE_URL, uiKey)
            executeApiCall(apiCall, apiResult)
        }
    }

    /**
     * Issues a challenge for challengeId, tied to the stored enrolment key. Unlike the earlier
     * methods it rejects empty as well as null values, checking the UI key, the enrolment key and
     * the token in that order and stopping at the first bad one.
     */
    override fun issueChallenge(challengeId: String, apiResult: PrivanorResult<ChallengeResponse, ErrorResponse>) {
        val uiKey = sessionUtil.getUIKey()
        if (uiKey.isNullOrEmpty()) {
            apiResult.onFailure(
                ErrorResponse(message = "Invalid UI Key. Please try again.")
            )
            return
        }

        val enrolmentKey = sessionUtil.getEnrolmentKey()
        if (enrolmentKey.isNullOrEmpty()) {
            apiResult.onFailure(
                ErrorResponse(message = "Invalid Enrolment Key. Please try again.")
            )
            return
        }

        val token = sessionUtil.getToken()
        if (token.isNullOrEmpty()) {
            apiResult.onFailure(
                ErrorResponse(message = "Invalid token. Please try again.")
            )
            return
        }

        val request = EnrolmentKeyRequest(enrolmentKey = enrolmentKey)
        // Only the token gets the "Bearer " prefix; the enrolment key goes in the request body.
        val call = psaApiService.issueChallenge("Bearer $token",PRIVANOR_BASE_URL,uiKey,challengeId, request)

        call.enqueue(object : Callback<ChallengeResponse> {
            override fun onFailure(call: Call<ChallengeResponse>, t: Throwable) {
                apiResult.onFailure(
                    ErrorResponse(
                        message = "Network Error: ${t.localizedMessage}"
                    )
                )
            }

            override fun onResponse(call: Call<ChallengeResponse>, response: Response<ChallengeResponse>) {
                if (response.isSuccessful) {
                    val result = response.body()
                    // A 2xx without a body becomes a failure, so onSuccess here always receives a
                    // non-null ChallengeResponse.
                    if (result != null) {
                        apiResult.onSuccess(result)
                    } else {
                        apiResult.onFailure(
                            ErrorResponse(message = "Empty response from server.")
                        )
                    }
                } else {
                    handleErrors(response) { errorResponse ->
                        apiResult.onFailure(errorResponse)
                    }
                }
            }
        })
    }

    /**
     * This is the shared path for the challenge endpoints that return no body. It checks the UI
     * key and then the token, treating null and empty alike, and adds the "Bearer " prefix itself.
     * The login verify sends no token, so it passes tokenRequired = false and runs without one.
     * Each caller only chooses which endpoint to hit.
     */
    private fun handleChallengeApiCall(
        apiCall: (String, String, String, String, ChallengeVerifyRequest) -> Call<Unit>,
        challengeId: String,
        challengeVerifyRequest: ChallengeVerifyRequest,
        apiResult: PrivanorResult<Unit, ErrorResponse>,
        tokenRequired: Boolean = true,
    ) {
        val uiKey = sessionUtil.getUIKey()
        if (uiKey.isNullOrEmpty()) {
            apiResult.onFailure(
                ErrorResponse(message = "Invalid UI Key. Please try again.")
            )
            return
        }

        val token = sessionUtil.getToken()
        if (tokenRequired && token.isNullOrEmpty()) {
            apiResult.onFailure(
                ErrorResponse(message = "Invalid token. Please try again.")
            )
            return
        }

        // With tokenRequired false and no stored token, this string becomes "Bearer null" or
        // "Bearer ". The login lambda discards it, so it is never sent.
        val call = apiCall("Bearer $token", PRIVANOR_BASE_URL, uiKey, challengeId, challengeVerifyRequest)
        call.enqueue(object : Callback<Unit> {
            override fun onFailure(call: Call<Unit>, t: Throwable) {
                apiResult.onFailure(
                    ErrorResponse(
                        message = "Network Error: ${t.localizedMessage}"
                    )
                )
            }

            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                if (response.isSuccessful) {
                    // No body is expected, so success is reported with null as the Unit result.
                    apiResult.onSuccess(null)
                } else {
                    handleErrors(response) { errorResponse ->
                        apiResult.onFailure(errorResponse)
                    }
                }
            }
        })
    }

    /**
     * Uses Android Base64 with DEFAULT flags, which wraps lines; its one caller strips the
     * newlines from each result.
     */
    private fun encodeBase64(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * This is the shared callback for the two PublicKeyResponse calls. Transport failures carry
     * the Throwable's message, a 2xx passes the possibly null body, and other statuses go through
     * handleErrors unchanged.
     */
    private fun executeApiCall(
        apiCall: Call<PublicKeyResponse>,
        apiResult: PrivanorResult<PublicKeyResponse, ErrorResponse>
    ) {
        apiCall.enqueue(object : Callback<PublicKeyResponse> {
            override fun onFailure(call: Call<PublicKeyResponse>, t: Throwable) {
                apiResult.onFailure(
                    ErrorResponse(
                        message = "Network Error: ${t.localizedMessage}"
                    )
                )
            }

            override fun onResponse(call: Call<PublicKeyResponse>, response: Response<PublicKeyResponse>) {
                if (response.isSuccessful) {
                    apiResult.onSuccess(response.body())
                } else {
                    handleErrors(response) { errorResponse ->
                        apiResult.onFailure(errorResponse)
                    }
                }
            }
        })
    }
}
