package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

/**
 * Request body used to verify a challenge for an enrolled device.
 */
@Keep
data class ChallengeVerifyRequest(
    val deviceId: String,
    val nonce: String,
    val enrolmentKey: String
)
