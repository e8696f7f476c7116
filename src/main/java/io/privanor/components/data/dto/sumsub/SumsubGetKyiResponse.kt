package io.privanor.components.data.dto.sumsub

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the response from the Sumsub KYI (Know Your Identity) API.
 */
data class SumsubGetKyiResponse(

    /**
     * Contains parameters related to the Sumsub KYI process.
     */
    @SerializedName("params")
    var params: SumsubGetKyiResponseParams? = SumsubGetKyiResponseParams()
)
