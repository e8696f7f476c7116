package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

/**
 * Represents the response received from the API when requesting the public key.
 *
 * @param publicKey The public key.
 * @param publicKeyVersion A version number for the public key.
 * @param passcodeLength The passcode length, or null if absent.
 * @param projectNumber The project number, or null if absent.
 */
@Keep
data class PublicKeyResponse(
    val publicKey: String,
    val publicKeyVersion: Int,
    val passcodeLength: Int? = null,
    val projectNumber: String? = null
)
