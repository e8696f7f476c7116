/*
 * Holds a challenge's id and its type as two plain strings.
 */
package io.privanor.components.data.dto.enrol

internal data class OtpChallengeResponse(
    val challengeId: String,
    val challengeType: String
)
