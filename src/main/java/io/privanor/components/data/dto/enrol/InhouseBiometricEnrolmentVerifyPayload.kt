package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

/**
 * Data class representing the payload for in-house biometric enrollment verification.
 *
 * @property verificationCode The verification code.
 * @property publicKey The public key for the biometric authentication.
 * @property nonce The nonce of the enrolment.
 * @property deviceId The identifier of the user's device.
 */
@Keep
data class InhouseBiometricEnrolmentVerifyPayload(
    val verificationCode: Int,
    val publicKey: String,
    val nonce: String,
    val deviceId: String
)
