package io.privanor.components.data.dto.enrol

/**
 * JSON payload for request that requires only the enrolmentKey.
 */
data class EnrolmentKeyRequest(
    val enrolmentKey: String
)
