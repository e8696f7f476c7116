package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

/**
 * JSON data returned from device enrolment final request.
 */
@Keep
data class EnrolFinalResponse(
    val enrolmentKey: String
)
