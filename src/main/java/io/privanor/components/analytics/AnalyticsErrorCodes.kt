/*
 * Holds the fixed strings that analytics events carry: category names, event labels, internal
 * error codes and channel names, plus one lookup that turns an error code into readable text.
 * PrivanorAnalyticsTracker reads these constants for the events it builds, and calls
 * getErrorDescription when an event needs an errorDescription derived from a code. The string
 * values, not the constant names, are what get reported. Renaming a constant changes nothing in
 * the data, while editing a value changes what is reported.
 */
package io.privanor.components.analytics

import androidx.annotation.Keep

@Keep
object AnalyticsErrorCodes {
    // =============================================================================
    // MAIN EVENT CATEGORIES
    // =============================================================================

    const val CATEGORY_ENROLLMENT = "enrolment"
    /**
     * One of the three category values the tracker passes as an event's category, next to the
     * enrolment category above and the challenge category below.
     */
    const val CATEGORY_BIOMETRICS_LOGIN = "biometrics_login"
    /**
     * The value sent is strong_customer_authentication, even though the constant is named for the
     * challenge flow. Every challenge-flow method in the tracker uses it.
     */
    const val CATEGORY_CHALLENGE_FLOW = "strong_customer_authentication"

    // =============================================================================
    // EVENT LABELS
    // =============================================================================

    const val EVENT_START_ENROLLMENT = "start_enrolment"
    /**
     * As const val, each value is inlined into the code that uses it. A changed value only takes
     * effect in code that is rebuilt.
     */
    const val EVENT_NO_BIOMETRICS = "no_biometrics_available"
    /**
     * This is a different label from EVENT_PASSED_BIOMETRICS further down. This one is sent with
     * the enrolment category, and that one is sent with the login category.
     */
    const val EVENT_BIOMETRICS_PASSED = "passed_biometrics_check"
    const val EVENT_KEYPAIR_FAILED = "failed_to_generate_keypair"
    const val EVENT_OTP_DISPLAYED = "otp_challenge_displayed"
    const val EVENT_OTP_CANCELLED = "otp_challenge_cancelled"
    const val EVENT_OTP_FAILED = "otp_challenge_failed"
    const val EVENT_OTP_PASSED = "otp_challenge_passed"
    /**
     * The tracker sends this label with the OTP channel tag, not the biometric one.
     */
    const val EVENT_ENROLLMENT_COMPLETED = "completed_enrolment"

    // Additional enrollment events
    const val EVENT_ENROLLMENT_FAILED = "failed_enrolment"
    /**
     * The tracker files this event under the enrolment category and passes the caller's code and
     * description through unchanged.
     */
    const val EVENT_ANALYTICS_FAILURE = "analytics_failure"

    // Authentication Events
    const val EVENT_ENROLLMENT_REQUIRED = "enrolment_required"
    const val EVENT_SERVER_REJECTED_ENROLLMENT = "server_rejected_enrolment"
    const val EVENT_FAILED_BIOMETRICS = "failed_biometrics"
    const val EVENT_PASSED_BIOMETRICS = "passed_biometrics"
    const val EVENT_SERVER_REJECTS_SIGNED_NONCE = "server_rejects_signed_nonce"
    const val EVENT_PIN_FALLBACK_STARTED = "pin_fallback_started"
    const val EVENT_SERVER_REJECTS_PIN_FALLBACK = "server_rejects_pin_fallback"
    const val EVENT_LOGS_IN_WITH_PIN_FALLBACK = "logs_in_with_pin_fallback"
    const val EVENT_LOGS_IN_WITH_BIOMETRICS = "logs_in_with_biometrics"
    /**
     * Used by both enrolment and login. The tracker picks the category from the step text when the
     * event is sent.
     */
    const val EVENT_NETWORK_ERROR = "network_error"

    // =============================================================================
    // STRONG CUSTOMER AUTHENTICATION CHALLENGE FLOW EVENT LABELS
    // =============================================================================

    // Challenge Reception & Payload Fetching
    const val EVENT_CHALLENGE_RECEIVED = "challenge_received"
    const val EVENT_CHALLENGE_DETAILS_FETCHED = "challenge_details_fetched"

    // Local BiometricPrompt (Liveness Challenge)
    const val EVENT_BIOMETRIC_ATTEMPT_FAILED = "biometric_attempt_failed"
    /**
     * The tracker sends this with the integer code given to trackBiometricError, converted to
     * text, rather than with one of the BIO_ codes below.
     */
    const val EVENT_BIOMETRIC_ERROR = "biometric_error"
    const val EVENT_CHALLENGE_LOCAL_BIOMETRIC_PASSED = "challenge_local_biometric_passed"
    const val EVENT_BIOMETRIC_VERIFICATION_STARTED = "biometric_verification_started"

    // Server-Side Signature Submission
    const val EVENT_BIOMETRIC_VERIFICATION_SUCCEEDED = "biometric_verification_succeeded"
    /**
     * Paired with the succeeded label above. The failure event also carries the server's code and
     * message, and either of these may be null.
     */
    const val EVENT_BIOMETRIC_VERIFICATION_FAILED_SERVER = "biometric_verification_failed_server"

    // Final Flow Outcome
    const val EVENT_CHALLENGE_FLOW_COMPLETED = "challenge_flow_completed_successfully"
    /**
     * Marks the terminal failure. The event carries a reason plus a final code and description.
     */
    const val EVENT_CHALLENGE_FLOW_FAILED = "challenge_flow_failed"

    // =============================================================================
    // ERROR CODES (Internal mapping)
    // =============================================================================

    // Biometric Error Codes
    const val NO_BIOMETRIC_HARDWARE = "BIO_001"
    /**
     * Each group uses a PREFIX_nnn pattern, and the BIO and ENR groups keep 999 for an unknown
     * error. getErrorDescription maps only the values in these BIO_, KEY_, OTP_ and ENR_ groups.
     */
    const val BIOMETRIC_UNAVAILABLE = "BIO_002"
    const val BIOMETRIC_NOT_ENROLLED = "BIO_003"
    const val BIOMETRIC_UNKNOWN_ERROR = "BIO_999"
    /**
     * Uses its own BIO_PROMPT_ prefix instead of the BIO_nnn pattern, but getErrorDescription
     * still maps it.
     */
    const val BIOMETRIC_PROMPT_GENERIC_ERROR = "BIO_PROMPT_000"

    // Keypair Error Codes
    const val KEYPAIR_GENERATION_FAILED = "KEY_001"
    const val KEYPAIR_STORAGE_FAILED = "KEY_002"

    // OTP Error Codes
    const val OTP_INVALID_CODE = "OTP_001"
    const val OTP_NETWORK_ERROR = "OTP_002"
    const val OTP_SERVER_ERROR = "OTP_003"

    // Enrollment Error Codes
    const val ENROLLMENT_NETWORK_ERROR = "ENR_001"
    const val ENROLLMENT_SERVER_ERROR = "ENR_002"
    const val ENROLLMENT_TIMEOUT = "ENR_003"
    /**
     * ENR_999 is the catch-all for enrolment. The KEY_ and OTP_ groups have no 999 code.
     */
    const val ENROLLMENT_UNKNOWN_ERROR = "ENR_999"

    // Channel Types
    const val CHANNEL_BIOMETRIC = "biometric"
    /**
     * Channel values go under the channel key of an event's data, and the tracker uses only these
     * two.
     */
    const val CHANNEL_OTP = "otp"

    // =============================================================================
    // MAINTAINER UTILITY
    // =============================================================================

    /**
     * Returns a human-readable description for an error code,
     * or "Undefined error" for unknown codes
     */
    fun getErrorDescription(errorCode: String): String {
        // Matches by exact string equality, so case and spelling must match. For example, BIO_003
        // maps to the not-enrolled text, while bio_003, or an unlisted string such as BIO_004,
        // falls to the else branch.
        return when (errorCode) {
            // Every code string is distinct, so the order of the branches has no effect. A new
            // code needs both a constant and a branch here, or it reports Undefined error.
            BIOMETRIC_PROMPT_GENERIC_ERROR -> "An error occurred with the biometric prompt"
            NO_BIOMETRIC_HARDWARE -> "No biometric hardware available on device"
            BIOMETRIC_UNAVAILABLE -> "Biometric hardware is currently unavailable"
            BIOMETRIC_NOT_ENROLLED -> "No biometric credentials enrolled on device"
            BIOMETRIC_UNKNOWN_ERROR -> "Unknown biometric error occurred"
            KEYPAIR_GENERATION_FAILED -> "Failed to generate keypair"
            KEYPAIR_STORAGE_FAILED -> "Failed to store keypair"
            OTP_INVALID_CODE -> "Invalid OTP code provided"
            OTP_NETWORK_ERROR -> "Network error during OTP verification"
            OTP_SERVER_ERROR -> "Server error during OTP verification"
            ENROLLMENT_NETWORK_ERROR -> "Network error during enrollment"
            ENROLLMENT_SERVER_ERROR -> "Server error during enrollment"
            ENROLLMENT_TIMEOUT -> "Enrollment request timed out"
            ENROLLMENT_UNKNOWN_ERROR -> "Unknown enrollment error occurred"
            else -> "Undefined error"
        }
    }
}
