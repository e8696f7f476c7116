/*
 * Contract for the PSA module, covering setup, permissions, enrollment, linking, branding,
 * biometric login, challenges, OTP, device-token updates and notification parsing. Most of the
 * members are abstract and report results through listener callbacks rather than return values.
 * The one substantial default, handleIntent, turns a notification Intent into a
 * NotificationDataContent and routes it by type. OkayThis notifications go to
 * UXComponents.psa.startChallenge and InhouseBiometric notifications go to
 * PrivanorPsaManager.issueChallenge. Before an OkayThis challenge starts, handleIntent stores the
 * session id in the package-level externalSessionId.
 */
package io.privanor.components.okay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.annotation.ArrayRes
import androidx.annotation.RequiresApi

import io.privanor.components.theming.PageTheme

import io.privanor.components.UXComponents
import io.privanor.components.PrivanorResult
import io.privanor.components.data.dto.enrol.NotificationType
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenResponse
import io.privanor.components.okay.core.PsaENV
import io.privanor.components.okay.core.data.model.ExceptionLogger
import io.privanor.components.okay.core.data.model.fcm.NotificationDataContent
import io.privanor.components.okay.core.data.model.fcm.NotificationHandler
import io.privanor.components.okay.utils.BaseTheme
import io.privanor.components.okay.utils.PSAChallengeType
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.weavrbiometric.PrivanorPsaManager

import org.json.JSONObject

interface PSAModuleWrapper {

    fun initialize(context: Context, psaENV: PsaENV, logger: ExceptionLogger)

    fun getRequiredPermissions(): Array<String>?

    fun checkAllPermissionsRequiredByPSA(activity: Activity)

    fun updateEnrollment(
        activity: Activity, firebaseToken: String, authToken: String,
        enrollmentListener: PrivanorPSAListener,
    )

    fun getLinkingCode(
        context: Context, deviceFingerPrint: String, token: String,
        linkingListener: PrivanorPSAListener,
    )

    fun getBrandingConfig(
        context: Context, token: String,
        linkingListener: PrivanorPSABrandingListener,
    )

    /**
     * onForgotPasscode may be left null, which is the default.
     */
    fun startBiometricPsaLogin(
        activity: Activity, biometricLoginListener: PrivanorLoginListener,
        onForgotPasscode: (() -> Unit)? = null,
    )

    /**
     * certificates is an array resource id, not a list of certificates.
     */
    fun startPSAEnrollment(
        activity: Activity, firebaseToken: String, authToken: String,
        @ArrayRes certificates: Int, enrollmentListener: PrivanorPSAListener,
    )

    /**
     * Every failure path logs under the "PSA" tag and returns without calling the listener, so
     * callers get no callback for a rejected intent.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun handleIntent(
        intent: Intent?,
        activity: Activity,
        firebaseToken: String,
        privanorPsaSessionListener: PrivanorPSASessionListener
    ) {
        if (intent == null || intent.extras == null) {
            Log.e("PSA", "handleIntent: intent or extras is null; returning early.")
            return
        }
        // The preferred input is a complete serialized payload in the "data" extra.
        var remoteData =
            intent.extras?.getString("data")

        // Without a full payload, rebuild one from the challenge extras
        if (remoteData.isNullOrEmpty()) {
            val challengeType =
                intent.extras?.getString("challengeType")
            val challengeId =
                intent.extras?.getString("challengeId")
            // isNullOrEmpty means an empty string counts as missing, so both extras must be
            // present and non-empty.
            if (challengeType.isNullOrEmpty() || challengeId.isNullOrEmpty()) {
                Log.e(
                    "PSA",
                    "handleIntent: Required keys for fallback are missing. Returning."
                )
                return
            }
            // For example, challengeType "A" and challengeId "42" become the string
            // {"challengeType":"A","challengeId":"42"}, which then goes through the same parsing
            // as a full payload.
            remoteData = JSONObject().apply {
                put("challengeType", challengeType)
                put("challengeId", challengeId)
            }.toString()
        }

        // This is NotificationHandler's string-based parser, which is separate from this
        // interface's map-based extractRemoteData; a null result stops handling.
        val data = NotificationHandler.extractRemoteData(remoteData)
        if (data == null) {
            Log.e("PSA", "handleIntent: NotificationHandler.extractRemoteData returned null. Returning.")
            return
        }
        when (data.type) {
            NotificationType.OkayThis -> {
                // Null, empty and numeric-zero ids are rejected, so "0" and "00" fail. A
                // non-numeric id such as "abc" passes, because toIntOrNull returns null and null
                // is not equal to 0.
                if (data.sessionExternalId.isNullOrEmpty() || data.sessionExternalId.toIntOrNull() == 0) {
                    Log.e("PSA", "handleIntent: sessionExternalId is null or 0; returning.")
                    return
                }
                // This write must come before startChallenge so that code reading the shared
                // externalSessionId sees the current session.
                externalSessionId = data.sessionExternalId
                // The call dispatches through UXComponents.psa rather than this instance. A
                // missing sessionId becomes 0L and missing strings become "". Multiple retry stays
                // disabled unless the payload explicitly sets isDisableMultipleRetry to false.
                UXComponents.psa.startChallenge(
                    activity = activity,
                    sessionId = data.sessionId?.toLong() ?: 0L,
                    externalSessionId = data.sessionExternalId,
                    userExternalId = data.userExternalId ?: "",
                    clientServerUrl = data.clientServerUrl ?: "",
                    firebaseToken = firebaseToken,
                    pageTheme = BaseTheme(activity).DEFAULT_PAGE_THEME,
                    isDisableMultipleRetry = data.isDisableMultipleRetry ?: true,
                    privanorPSASessionListener = privanorPsaSessionListener
                )
            }

            NotificationType.InhouseBiometric -> {
                // A missing challengeId is passed as "", and an unrecognised challengeType reaches
                // the manager as null.
                PrivanorPsaManager.issueChallenge(
                    activity = activity,
                    challengeId = data.challengeId ?: "",
                    challengeType = getPSAChallengeType(data.challengeType),
                    privanorPsaSessionListener = privanorPsaSessionListener
                )
            }

            else -> {
                // Any other notification type is only logged and ignored.
                Log.e(
                    "PSA",
                    "handleIntent: Unknown notification type: ${data.type}."
                )
            }
        }
    }

    /**
     * The match against the enum constant names is exact and case-sensitive. A null input or an
     * unmatched name yields null instead of throwing IllegalArgumentException.
     */
    fun getPSAChallengeType(value: String?): PSAChallengeType? = try {
        value?.let { PSAChallengeType.valueOf(it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * pageTheme is nullable, and isDisableMultipleRetry defaults to true, matching the fallback
     * used in handleIntent.
     */
    fun startChallenge(
        activity: Activity, sessionId: Long, externalSessionId: String,
        userExternalId: String, clientServerUrl: String, firebaseToken: String,
        pageTheme: PageTheme?, isDisableMultipleRetry: Boolean? = true,
        privanorPSASessionListener: PrivanorPSASessionListener,
    )

    fun getDeviceFingerPrint(context: Context): String?
    fun isPSAEnrolled(context: Context, psaStatusListener: PrivanorPSAStatusListener? = null)

    fun requestForOTP(
        context: Context, token: String,
        listener: PrivanorPSARequestOTPListener
    )

    fun verifyOTP(
        context: Context, token: String, verificationCode: String,
        listener: PrivanorPSAVerifyOTPListener,
    )

    fun startAutoLinking(
        context: Context, token: String, userExternalId: String,
        linkingListener: PrivanorPSAListener,
    )

    /**
     * The outcome arrives through PrivanorResult as either an UpdateDeviceTokenResponse or an
     * ErrorResponse.
     */
    fun updateDeviceToken(
        fcmToken: String,
        updateListener: PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse>,
    )

    /**
     * Unlike the parsing in handleIntent, this takes the raw key-value map rather than a
     * serialized string.
     */
    fun extractRemoteData(remoteData: Map<String, String>): NotificationDataContent?

    fun issueChallenge(
        activity: Activity, challengeId: String,
        challengeType: PSAChallengeType?, privanorPsaSessionListener: PrivanorPSASessionListener,
    )

}
