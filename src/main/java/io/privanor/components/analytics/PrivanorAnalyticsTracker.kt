/*
 * Turns moments in enrolment, biometric login and the challenge flow into Event objects and hands
 * them to Analytics.trackEvent. Each public method fixes an event label and category from
 * AnalyticsErrorCodes and builds a small data map. Some of these maps get an errorDescription
 * looked up from a code, and some get the current challenge id read from the shared, lazily
 * created sessionUtil. All but the two consent methods go through the private track method. track
 * drops events with a blank name or category, adds the device fingerprint under deviceId, and logs
 * rather than throws when anything inside it fails. The consent methods instead resolve the given
 * TrackOperationResolveBlock directly and never build an Event.
 */
package io.privanor.components.analytics

import android.util.Log
import io.privanor.analytics.Analytics
import io.privanor.analytics.Event
import io.privanor.analytics.TrackOperationResolveBlock
import io.privanor.components.UXComponents
import io.privanor.components.utils.SessionUtil

/**
 * Analytics tracker that sends SDK events to the shared analytics infrastructure.
 */
object PrivanorAnalyticsTracker {

    /**
     * The key under which track stores the device fingerprint. track writes it last, so it
     * replaces any deviceId a caller put in the event data.
     */
    private const val DEVICE_ID_KEY = "deviceId"

    /**
     * One shared empty map for events with no extra fields. track copies its input before adding
     * deviceId, so this map itself is never modified.
     */
    private val emptyEventData: Map<String, Any?> = emptyMap()

    /**
     * Built on first use, so UXComponents.getApplicationContext() is read when the first event is
     * tracked, not when this object loads.
     */
    private val sessionUtil by lazy { SessionUtil(UXComponents.getApplicationContext()) }

    // =============================================================================
    // INPUT VALIDATION
    // =============================================================================

    /**
     * Validates that event parameters are non-blank before tracking
     */
    private fun validateEventParameters(eventName: String, category: String): Boolean {
        // isNotBlank rejects both an empty string and whitespace-only text such as three spaces,
        // so a failure on either argument drops the event.
        return if (eventName.isNotBlank() && category.isNotBlank()) {
            true
        } else {
            // Logs the rejected values and sends nothing. The caller is not told, because track
            // simply returns.
            Log.e("PrivanorAnalyticsTracker", "Invalid analytics event parameters: eventName='$eventName', category='$category'")
            false
        }
    }

    // =============================================================================
    // CORE TRACKING METHOD
    // =============================================================================

    /**
     * Central method that builds and sends all events to the analytics engine
     */
    private fun track(
        eventName: String,
        category: String,
        eventSpecificData: Map<String, Any?>,
        userId: String? = null,
        operationState: String? = null,
        operationId: String? = null
    ) {
        // Building and sending the event all run inside this try. The fingerprint read and
        // Analytics.trackEvent can fail without the exception reaching the caller, and so can the
        // first creation of sessionUtil when it happens here.
        try {
            // Input validation
            if (!validateEventParameters(eventName, category)) return

            // Automatically inject the deviceId into every event
            val deviceId = sessionUtil.getInHouseFingerprint()
            // Copying gives track its own mutable map, so adding deviceId never modifies
            // emptyEventData or a caller's map.
            val finalEventData = eventSpecificData.toMutableMap()
            // This is written after the copy, so it wins over a caller key of the same name. For
            // example, data with deviceId x and step login is sent with deviceId set to the
            // fingerprint, and step is kept.
            finalEventData[DEVICE_ID_KEY] = deviceId

            // userId, operationState and operationId are always null for events from this object,
            // because no public method here passes them to track.
            val event = Event(
                eventName = eventName,
                category = category,
                userId = userId,
                data = finalEventData.toMap(), // Create immutable copy
                operationState = operationState,
                operationId = operationId
            )

            // Send the event to the analytics engine
            Analytics.trackEvent(event)

        } catch (e: Exception) {
            // Catches Exception only, so an Error still propagates. The log message names the
            // event that was dropped.
            Log.e("PrivanorAnalyticsTracker", "Failed to track event: $eventName", e)
        }
    }

    /**
     * Track enrolment start event
     */
    fun trackStartEnrolment() {
        // This event carries no fields beyond the deviceId that track adds.
        track(
            eventName = AnalyticsErrorCodes.EVENT_START_ENROLLMENT,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = emptyEventData
        )
    }

    /**
     * Track analytics failure event
     */
    fun trackAnalyticsFailure(errorCode: String, errorDescription: String) {
        // Passes the caller's code and description through as given, with no lookup, and files the
        // event under the enrolment category.
        track(
            eventName = AnalyticsErrorCodes.EVENT_ANALYTICS_FAILURE,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf(
                "errorCode" to errorCode,
                "errorDescription" to errorDescription
            )
        )
    }

    /**
     * Track no biometrics available event
     */
    fun trackNoBiometricsAvailable(errorCode: String) {
        // The description is looked up from the code. For example, BIO_001 gives No biometric
        // hardware available on device, while an unlisted code gives Undefined error.
        track(
            eventName = AnalyticsErrorCodes.EVENT_NO_BIOMETRICS,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf(
                "errorCode" to errorCode,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(errorCode),
            )
        )
    }

    /**
     * Track passed biometrics check event
     */
    fun trackPassedBiometricsCheck() {
        // Tagged with the biometric channel. The login-time equivalent is
        // trackPassedBiometricsLogin, which sends a different label.
        track(
            eventName = AnalyticsErrorCodes.EVENT_BIOMETRICS_PASSED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf("channel" to AnalyticsErrorCodes.CHANNEL_BIOMETRIC),
        )
    }

    /**
     * Track failed to generate keypair event
     */
    fun trackFailedToGenerateKeypair() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_KEYPAIR_FAILED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf(
                "channel" to AnalyticsErrorCodes.CHANNEL_BIOMETRIC,
                "errorCode" to AnalyticsErrorCodes.EVENT_KEYPAIR_FAILED,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(AnalyticsErrorCodes.EVENT_KEYPAIR_FAILED),
            )
        )
    }

    /**
     * Track OTP challenge displayed event
     */
    fun trackOtpChallengeDisplayed() {
        // The displayed, cancelled and passed OTP events share the OTP channel tag and the
        // enrolment category, and carry no error fields.
        track(
            eventName = AnalyticsErrorCodes.EVENT_OTP_DISPLAYED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf("channel" to AnalyticsErrorCodes.CHANNEL_OTP),
        )
    }

    /**
     * Track OTP challenge cancelled event
     */
    fun trackOtpChallengeCancelled() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_OTP_CANCELLED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf("channel" to AnalyticsErrorCodes.CHANNEL_OTP),
        )
    }

    /**
     * Track OTP challenge failed event
     */
    fun trackOtpChallengeFailed() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_OTP_FAILED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf(
                "channel" to AnalyticsErrorCodes.CHANNEL_OTP,
                "errorCode" to AnalyticsErrorCodes.EVENT_OTP_FAILED,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(AnalyticsErrorCodes.EVENT_OTP_FAILED),
            )
        )
    }

    /**
     * Track OTP challenge passed event
     */
    fun trackOtpChallengePassed() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_OTP_PASSED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf("channel" to AnalyticsErrorCodes.CHANNEL_OTP),
        )
    }

    /**
     * Track enrolment completed event
     */
    fun trackCompletedEnrolment() {
        // Reports completion under the OTP channel tag.
        track(
            eventName = AnalyticsErrorCodes.EVENT_ENROLLMENT_COMPLETED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf("channel" to AnalyticsErrorCodes.CHANNEL_OTP),
        )
    }

    /**
     * Track failed enrolment event
     */
    fun trackFailedEnrolment() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_ENROLLMENT_FAILED,
            category = AnalyticsErrorCodes.CATEGORY_ENROLLMENT,
            eventSpecificData = mapOf(
                "channel" to AnalyticsErrorCodes.CHANNEL_OTP,
                "errorCode" to AnalyticsErrorCodes.EVENT_ENROLLMENT_FAILED,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(AnalyticsErrorCodes.EVENT_ENROLLMENT_FAILED),
            )
        )
    }

    /**
     * Track the user's consent to enrolment: resolves the enrolment operation as completed
     */
    fun trackUserConsentCompleted(scaEnforced: Boolean, scaResult: Boolean, resolveBlock: TrackOperationResolveBlock) {
        // Skips track entirely, so there is no deviceId, no blank check and no try/catch. Anything
        // onProcessCompleted throws reaches the caller. The map always sets userConsent to true,
        // alongside the two SCA flags as given.
        resolveBlock.onProcessCompleted(mapOf("userConsent" to true, "scaEnforced" to scaEnforced, "scaResult" to scaResult))
    }

    /**
     * Track the user declining enrolment: resolves the enrolment operation as failed with the reason
     */
    fun trackUserConsentDeclined(resolveBlock: TrackOperationResolveBlock, reason: String) {
        // Also bypasses track. It resolves through onProcessFailed instead, with userConsent false
        // and the caller's reason.
        resolveBlock.onProcessFailed(mapOf("userConsent" to false, "reason" to reason))
    }

    // =============================================================================
    // AUTHENTICATION EVENT TRACKING METHODS
    // =============================================================================

    /**
     * Track enrolment required event
     */
    fun trackEnrollmentRequired() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_ENROLLMENT_REQUIRED,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = mapOf(
                "errorCode" to AnalyticsErrorCodes.EVENT_ENROLLMENT_REQUIRED,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(AnalyticsErrorCodes.EVENT_ENROLLMENT_REQUIRED),
            )
        )
    }

    /**
     * Track server rejected enrolment event
     */
    fun trackServerRejectedEnrollment(errorCode: String) {
        // The description here is derived from the code. For example, ENR_002 becomes Server error
        // during enrollment.
        track(
            eventName = AnalyticsErrorCodes.EVENT_SERVER_REJECTED_ENROLLMENT,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = mapOf(
                "errorCode" to errorCode,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(errorCode),
            )
        )
    }

    /**
     * Track failed biometrics event
     */
    fun trackFailedBiometrics() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_FAILED_BIOMETRICS,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = mapOf(
                "errorCode" to AnalyticsErrorCodes.EVENT_FAILED_BIOMETRICS,
                "errorDescription" to AnalyticsErrorCodes.getErrorDescription(AnalyticsErrorCodes.EVENT_FAILED_BIOMETRICS),
            )
        )
    }

    /**
     * Track passed biometrics login event
     */
    fun trackPassedBiometricsLogin() {
        // Login category, with no data beyond deviceId.
        track(
            eventName = AnalyticsErrorCodes.EVENT_PASSED_BIOMETRICS,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = emptyEventData
        )
    }

    /**
     * Track server rejects signed nonce event
     */
    fun trackServerRejectsSignedNonce(errorCode: String, errorDescription: String?) {
        // The description is not looked up. A null errorDescription is kept as a null entry under
        // its key, unlike trackNetworkError, which leaves the key out.
        track(
            eventName = AnalyticsErrorCodes.EVENT_SERVER_REJECTS_SIGNED_NONCE,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = mapOf(
                "errorCode" to errorCode,
                "errorDescription" to errorDescription,
            )
        )
    }

    /**
     * Track PIN fallback started event
     */
    fun trackPinFallbackStarted() {
        // The PIN-fallback and login-outcome events that follow carry only the deviceId added by
        // track.
        track(
            eventName = AnalyticsErrorCodes.EVENT_PIN_FALLBACK_STARTED,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = emptyEventData
        )
    }

    /**
     * Track server rejects PIN fallback event
     */
    fun trackServerRejectsPinFallback() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_SERVER_REJECTS_PIN_FALLBACK,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = emptyEventData
        )
    }

    /**
     * Track logs in with PIN fallback event
     */
    fun trackLogsInWithPinFallback() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_LOGS_IN_WITH_PIN_FALLBACK,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = emptyEventData
        )
    }

    /**
     * Track logs in with biometrics event
     */
    fun trackLogsInWithBiometrics() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_LOGS_IN_WITH_BIOMETRICS,
            category = AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN,
            eventSpecificData = emptyEventData
        )
    }

    /**
     * Track network error event (can be used for both enrolment and authentication)
     */
    fun trackNetworkError(
        step: String,
        errorCode: String?,
        errorDescription: String?
    ) {
        // buildMap returns a read-only map. step is always present, while errorCode and
        // errorDescription appear only when they are non-null.
        val eventData = buildMap {
            put("step", step)
            errorCode?.let { put("errorCode", it) }
            errorDescription?.let { put("errorDescription", it) }
        }

        // A case-insensitive substring test on step chooses the category. For example,
        // Enrolment_submit and enrollment both contain enrol and go to enrolment, while
        // nonce_verify goes to biometrics_login.
        val category = if (step.contains("enrol", ignoreCase = true)) {
            AnalyticsErrorCodes.CATEGORY_ENROLLMENT
        } else {
            AnalyticsErrorCodes.CATEGORY_BIOMETRICS_LOGIN
        }

        // The event name is the same for both flows, so only the category tells them apart.
        track(
            eventName = AnalyticsErrorCodes.EVENT_NETWORK_ERROR,
            category = category,
            eventSpecificData = eventData
        )
    }

    // =============================================================================
    // CHALLENGE FLOW TRACKING METHODS
    // =============================================================================

    /**
     * Track challenge local biometric check passed event
     */
    fun trackChallengeLocalBiometricPassed() {
        // Each challenge-flow method calls sessionUtil.getChallengeId() while building its map,
        // before track runs. That read, and the first creation of sessionUtil if it happens here,
        // sits outside track's try/catch, so anything it throws reaches the caller.
        track(
            eventName = AnalyticsErrorCodes.EVENT_CHALLENGE_LOCAL_BIOMETRIC_PASSED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId(),
                "channel" to AnalyticsErrorCodes.CHANNEL_BIOMETRIC
            )
        )
    }

    /**
     * Track challenge received event
     */
    fun trackChallengeReceived(challengeType: String?) {
        // challengeType may be null. It is then sent as a null value under its key.
        track(
            eventName = AnalyticsErrorCodes.EVENT_CHALLENGE_RECEIVED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId(),
                "challengeType" to challengeType
            )
        )
    }

    /**
     * Track challenge details fetched event
     */
    fun trackChallengeDetailsFetched() {
        // The challenge id is read again at each call, so each event reports whatever id
        // SessionUtil returns at that moment.
        track(
            eventName = AnalyticsErrorCodes.EVENT_CHALLENGE_DETAILS_FETCHED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId()
            )
        )
    }

    /**
     * Track biometric attempt failed event
     */
    fun trackBiometricAttemptFailed(attemptNumber: Int) {
        // attemptNumber stays an Int in the data map rather than being turned into text.
        track(
            eventName = AnalyticsErrorCodes.EVENT_BIOMETRIC_ATTEMPT_FAILED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId(),
                "attemptNumber" to attemptNumber
            )
        )
    }

    /**
     * Track biometric error event
     */
    fun trackBiometricError(biometricPromptErrorCode: Int, errorString: CharSequence?) {
        // The integer code is sent as text, so 7 becomes the string 7. A null errorString gives a
        // null description through the safe call.
        track(
            eventName = AnalyticsErrorCodes.EVENT_BIOMETRIC_ERROR,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId(),
                "errorCode" to biometricPromptErrorCode.toString(),
                "errorDescription" to errorString?.toString()
            )
        )
    }

    /**
     * Track biometric verification started event
     */
    fun trackBiometricVerificationStarted() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_BIOMETRIC_VERIFICATION_STARTED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId()
            )
        )
    }

    /**
     * Track biometric verification succeeded event
     */
    fun trackBiometricVerificationSucceeded() {
        track(
            eventName = AnalyticsErrorCodes.EVENT_BIOMETRIC_VERIFICATION_SUCCEEDED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId()
            )
        )
    }

    /**
     * Track biometric verification failed on server event
     */
    fun trackBiometricVerificationFailed(errorCode: String?, errorMessage: String?) {
        // The server message is stored under errorDescription, the key the other methods use, and
        // both values may be null.
        track(
            eventName = AnalyticsErrorCodes.EVENT_BIOMETRIC_VERIFICATION_FAILED_SERVER,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId(),
                "errorCode" to errorCode,
                "errorDescription" to errorMessage
            )
        )
    }

    /**
     * Track challenge flow completed successfully event
     */
    fun trackChallengeFlowCompletedSuccessfully() {
        // Success carries only the challenge id, plus the deviceId that track adds.
        track(
            eventName = AnalyticsErrorCodes.EVENT_CHALLENGE_FLOW_COMPLETED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId()
            )
        )
    }

    /**
     * Track challenge flow failed event
     */
    fun trackChallengeFlowFailed(reason: String?, finalErrorCode: String?, finalErrorDescription: String?) {
        // All three caller values are nullable and kept as null entries. The data map therefore
        // always has reason, errorCode and errorDescription keys alongside scaChallengeId.
        track(
            eventName = AnalyticsErrorCodes.EVENT_CHALLENGE_FLOW_FAILED,
            category = AnalyticsErrorCodes.CATEGORY_CHALLENGE_FLOW,
            eventSpecificData = mapOf(
                "scaChallengeId" to sessionUtil.getChallengeId(),
                "reason" to reason,
                "errorCode" to finalErrorCode,
                "errorDescription" to finalErrorDescription
            )
        )
    }
}
