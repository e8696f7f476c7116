package io.privanor.components.data.dto.sumsub

import com.google.gson.annotations.SerializedName

/**
 * Data class containing the parameters received from the Sumsub KYI API response.
 */
data class SumsubGetKyiResponseParams(

    /**
     * Represents the type of identity being verified.
     */
    @SerializedName("identityType")
    var identityType: String? = null,

    /**
     * The unique identifier for the user in the external system.
     */
    @SerializedName("externalUserId")
    var externalUserId: String? = null,

    /**
     * Specifies the verification flow being used.
     */
    @SerializedName("verificationFlow")
    var verificationFlow: String? = null,

    /**
     * The access token for the KYI session.
     */
    @SerializedName("accessToken")
    var accessToken: String? = null,

    /**
     * Optional key identifying the specific KYC provider or configuration.
     */
    @SerializedName("kycProviderKey")
    var kycProviderKey: String? = null
)
