package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/**
 * Self link of a response
 */
data class Self(
    /**
     *  Specifies if the link contains a template
     ****/
    @SerializedName("templated")
    val templated: Boolean? = null,

    /**
     *  Specifies the complete uri for the link
     ****/
    @SerializedName("href")
    val href: String? = null
)
