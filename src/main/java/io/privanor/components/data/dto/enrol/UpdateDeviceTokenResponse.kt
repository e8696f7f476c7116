/*
 * Holds the single readyForEnrolment flag, whose JSON key matches the property name.
 */
package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

@Keep
data class UpdateDeviceTokenResponse(
    val readyForEnrolment: Boolean
)
