package io.privanor.components.data.dto.sumsub

/**
 * Data class representing the response from the Sumsub KYI (Know Your Identity) API.
 */
data class SumsubKyiResponse(

    /**
     * The untyped response content.
     */
    val any :Any?=null
)
