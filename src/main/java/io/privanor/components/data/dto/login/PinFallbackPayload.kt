/*
 * Groups a PIN with its nonce, device, enrolment and challenge identifiers.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep

@Keep
data class PinFallbackPayload(
    val pin: String,
    val nonce: String,
    val deviceId: String,
    val enrolmentKey: String,
    val challengeId: String
)
