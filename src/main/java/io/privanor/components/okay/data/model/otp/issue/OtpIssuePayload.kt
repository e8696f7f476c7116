package io.privanor.components.okay.data.model.otp.issue

import androidx.annotation.Keep

/**
 * Body of the OTP issue request: the device and the session's association random.
 */
@Keep
data class OtpIssuePayload(
        val deviceId: String,
        val random: String
)
