package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/* Login payload */
data class PrivanorLoginPayload(
    @SerializedName("password")
    val privanorLoginPasswordObj: PrivanorLoginPasswordObj? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("deviceId")
    val deviceID: String? = null
)
