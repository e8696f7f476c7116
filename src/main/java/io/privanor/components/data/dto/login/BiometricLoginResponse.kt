/*
 * Holds the challenge id and nonce that Gson reads from the same-named JSON keys.
 */
package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

data class BiometricLoginResponse(
    @SerializedName("challengeId") val challengeId: String,
    @SerializedName("nonce") val nonce: String
)
