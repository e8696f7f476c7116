package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/* Bad login response object */
data class PrivanorBadLoginRes(
    @SerializedName("_links")
    val links: Links? = null,
    @SerializedName("_embedded")
    val embedded: Embedded? = null,
    /* Message of error response */
    @SerializedName("message")
    val message: String? = null
)
