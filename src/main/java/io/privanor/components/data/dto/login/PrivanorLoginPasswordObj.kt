package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/**
 * Nested under "password" in PrivanorLoginPayload, giving JSON shaped as password.value.
 */
data class PrivanorLoginPasswordObj(
    @SerializedName("value")
    val value: String? = null
)
