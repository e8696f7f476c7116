package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so keys missing from JSON stay null.
 */
data class PrivanorCredential(
    /**
     *  The ID for the credential.
     ****/
    @SerializedName("id")
    val id: String? = null,

    /**
     *  The type of the credential.
     ****/
    @SerializedName("type")
    val type: String? = null
)
