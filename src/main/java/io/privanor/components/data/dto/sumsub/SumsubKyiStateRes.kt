package io.privanor.components.data.dto.sumsub

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the state of a KYI (Know Your Identity) process.
 */
data class SumsubKyiStateRes(

    /**
     * Indicates whether KYC input is required.
     */
    @SerializedName("kycInputRequired")
    val kycInputRequired: Boolean? = null,

    /**
     * Indicates whether the ID document has an address.
     */
    @SerializedName("askIdDocumentHasAddress")
    val askIdDocumentHasAddress: Boolean? = null,
)
