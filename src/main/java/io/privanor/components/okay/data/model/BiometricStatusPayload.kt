/*
 * Sends a device id, an integer SDK version, and a String-typed enrolment flag.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class BiometricStatusPayload(
    val deviceId: String,
    val sdkVersion: Int,
    val okayEnrolled: String
)
