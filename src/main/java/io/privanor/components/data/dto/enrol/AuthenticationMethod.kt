package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

/**
 * Defines the `AuthenticationMethod` enum, representing different methods of user authentication.
 *
 * This enum is used within the `io.privanor.components.data.dto.enrol` package to specify the
 * authentication methods that can be used during enrolment.
 */
@Keep
enum class AuthenticationMethod(val method: String) {
    /**
     * Authentication via SMS.
     */
    SMS("SMS"),

    /**
     * Authentication via biometrics.
     */
    BIOMETRIC("Biometric"),
}
