/*
 * Holds a login response read by Gson, which maps JSON keys such as credentials and programmeId
 * onto Kotlin properties with different names.
 */
package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so any key missing from the JSON leaves its
 * property null.
 */
data class PrivanorLoginRes(
    @SerializedName("credentials") val privanorCredential: PrivanorCredential? = null,
    @SerializedName("identity") val privanorIdentity: PrivanorIdentity? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("programmeId") val programmeID: String? = null,
    @SerializedName("tokenType") val tokenType: String? = null
)
