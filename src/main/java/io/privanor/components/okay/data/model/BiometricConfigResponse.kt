/*
 * Carries a user id, Base64 public key, retry count and passcode length.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class BiometricConfigResponse(
    val extUserId: String,
    val publicKeyBase64: String,
    val retriesCount: Int,
    val passcodeLength: Int
)
