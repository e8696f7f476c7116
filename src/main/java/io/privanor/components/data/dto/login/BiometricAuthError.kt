/*
 * Closed set of biometric authentication failures: four fixed cases, plus OtherError, which
 * carries a raw error code and message.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep

@Keep
sealed class BiometricAuthError {
    object AuthenticationFailed : BiometricAuthError()
    object HardwareUnavailable : BiometricAuthError()
    object NoHardware : BiometricAuthError()
    object NoneEnrolled : BiometricAuthError()
    data class OtherError(val errorCode: Int, val errorMessage: String) : BiometricAuthError()
}
