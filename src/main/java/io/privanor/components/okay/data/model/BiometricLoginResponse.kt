/*
 * Holds the challenge id, the only field of this response model.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class BiometricLoginResponse(
        val challengeId: String
)
