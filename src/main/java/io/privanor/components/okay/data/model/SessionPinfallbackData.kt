/*
 * Carries challenge and okay status strings; challenge id and type may be null.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class SessionPinfallbackData(
    val challengeStatus: String,
    val okayStatus: String,
    val challengeId: String?,
    val challengeType: String?
)
