package io.privanor.components.okay.data.model.otp.issue

import androidx.annotation.Keep

/**
 * The number the code was sent to, masked by the server, shown on the OTP screen.
 */
@Keep
data class OtpIssueResponse(
        val maskedPhoneNumber: String
)
