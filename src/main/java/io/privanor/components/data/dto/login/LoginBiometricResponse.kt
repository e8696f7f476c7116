/*
 * Pairs a nonce with a challenge ID, both non-null strings.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep

@Keep
data class LoginBiometricResponse(
    val nonce : String,
    val challengeId : String
)
