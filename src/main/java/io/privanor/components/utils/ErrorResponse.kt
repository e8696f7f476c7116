/*
 * Holds an error's code, body and message, with Gson reading message from the "message" field.
 */
package io.privanor.components.utils

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ErrorResponse(
    val code: Int? = null,

    val body: String? = null,

    @SerializedName("message")
    var message: String? = null,
)
