package io.privanor.components.data.dto.sumsub

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the payload for the Sumsub KYI (Know Your Identity) API.
 */
data class SumsubKyiPayload(

    /**
     * Indicates whether the document has an address.
     */
    @SerializedName("idDocumentHasAddress")
    val idDocumentHasAddress: String? = null
)
