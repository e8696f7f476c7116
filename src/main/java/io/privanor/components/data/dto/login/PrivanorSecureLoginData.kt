/*
 * Carries login data between JSON and Kotlin through Gson; every field is nullable and defaults to
 * null.
 */
package io.privanor.components.data.dto.login

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PrivanorSecureLoginData(
    @SerializedName("credentials")
    val privanorCredential: PrivanorCredential? = null,
    @SerializedName("identity")
    val privanorIdentity: PrivanorIdentity? = null,
    @SerializedName("token")
    val token : String? = null,
    @SerializedName("programmeId")
    val programmeID : String? =null,
    @SerializedName("tokenType")
    val tokenType : String? = null,
    @SerializedName("nonce")
    val nonce : String? = null,
    @SerializedName("challengeId")
    val challengeId : String? = null,
)
