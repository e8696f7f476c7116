package io.privanor.components.weavrbiometric

import io.privanor.analytics.TrackOperationResolveBlock
import io.privanor.components.PrivanorResult
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.okay.PrivanorLoginListener
import io.privanor.components.utils.ErrorResponse

/**
 * Handles the result of the local biometric prompt during biometric login:
 * on success the login challenge is verified, on failure the listener is notified.
 */
internal class BiometricLoginAuthCallback(
    private val biometricLoginListener: PrivanorLoginListener,
    private val data: PrivanorSecureLoginData,
    private val trackOp: TrackOperationResolveBlock
) : (Result<Unit>) -> Unit {
    /**
     * A Result is either success or failure, so exactly one branch below runs.
     */
    override fun invoke(authResult: Result<Unit>) {
        // A PIN taken on the fallback screen answers here too; its flag is cleared as the
        // challenge screens clear it, so a later challenge is verified.
        PrivanorPsaManager.pinFallbackUsed = false
        if (authResult.isSuccess) {
            PrivanorPsaManager.loginViaBiometrics(object : PrivanorResult<Unit, ErrorResponse> {
                override fun onSuccess(result: Unit?) {
                    // Accepts Int or String. A quoted string such as "\"123\"" becomes 123, "abc"
                    // is invalid, and any other type, including Long, is reported as an invalid
                    // format.
                    val userId = when (val rawUserId: Any? = data.privanorIdentity?.id) {
                        is Int -> rawUserId.toLong()
                        is String -> rawUserId.replace("\"", "").toLongOrNull()
                        else -> null
                    } ?: run {
                        biometricLoginListener.onFailed(ErrorResponse(message = "Invalid user ID format"))
                        trackOp.onProcessFailed(mapOf("status" to "fail"))
                        // Returns from onSuccess, so neither onSuccess nor completion tracking
                        // follows.
                        return
                    }
                    biometricLoginListener.onSuccess(data)
                    trackOp.onProcessCompleted(mapOf("status" to "pass"))
                }

                override fun onFailure(error: ErrorResponse) {
                    PrivanorAnalyticsTracker.trackBiometricVerificationFailed(
                        errorCode = null,
                        errorMessage = error.message
                    )
                    biometricLoginListener.onFailed(ErrorResponse(message = error.message))
                    trackOp.onProcessFailed(mapOf("status" to "fail"))
                }
            })
        }
        // Non-null only on failure, e.g. a prompt error or "Passcode entry cancelled".
        authResult.exceptionOrNull()?.let { e ->
            biometricLoginListener.onFailed(ErrorResponse(null, null, e.message ?: "Biometric authentication failed locally."))
            trackOp.onProcessFailed(
                mapOf("localAuthError" to (e.message ?: "Unknown"))
            )
        }
    }
}
