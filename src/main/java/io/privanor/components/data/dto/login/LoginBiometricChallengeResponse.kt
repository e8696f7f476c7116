/*
 * Wraps one required, non-null nonce string, kept from code shrinking.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep

@Keep
data class LoginBiometricChallengeResponse(
    val nonce : String
)
