package io.privanor.components.okay.data.model.otp.verify

import androidx.annotation.Keep

/**
 * Body of the OTP verify request; verificationCode is the code as the user typed it.
 */
@Keep
data class OTPVerifyPayload(
        val deviceId: String,
        val random: String,
        val verificationCode: String
)
