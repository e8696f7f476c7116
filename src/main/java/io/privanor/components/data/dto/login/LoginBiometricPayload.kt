/*
 * Pairs an enrolment key with a device ID, both required strings.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep

@Keep
data class LoginBiometricPayload(
    val enrolmentKey : String,
    val deviceId : String
)
