/*
 * Maps a passcode's JSON type and length fields; each stays null when the response omits it.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class PrivanorPasscodeLengthData(
    /* Passcode Type */
    @SerializedName("type")
    val type: String? = null,

    /* Passcode Length */
    @SerializedName("length")
    val length: Int? = null
)
