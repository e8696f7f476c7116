/*
 * Holds a public key and nonce as two strings; @Keep stops code shrinkers from renaming or
 * removing these fields.
 */
package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

@Keep
internal data class EnrolFinalRequest(
    val publicKey: String,
    val nonce: String
)
