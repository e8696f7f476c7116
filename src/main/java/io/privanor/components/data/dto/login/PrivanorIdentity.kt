package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/* Identity given by its id and type */
data class PrivanorIdentity(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("type")
    val type: String? = null
)
