/*
 * Models a JSON body for Gson as signed data plus a deviceId.
 */
package io.privanor.components.okay.data.model.ja_validation

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName fixes the JSON key, so renaming a property keeps the wire format.
 */
data class Validation(
    @SerializedName("data")
    val data: Data,
    @SerializedName("deviceId")
    val deviceId: String
) {
    /**
     * Payload, protectedAlgo and signature stay plain strings, unparsed and unchecked here.
     */
    data class Data(
        @SerializedName("header")
        val header: Header,
        @SerializedName("payload")
        val payload: String,
        @SerializedName("protectedAlgo")
        val protectedAlgo: String,
        @SerializedName("signature")
        val signature: String
    ) {
        data class Header(
            @SerializedName("kid")
            val kid: String
        )
    }
}
