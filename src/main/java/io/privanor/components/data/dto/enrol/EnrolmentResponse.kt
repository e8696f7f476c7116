package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * JSON data returned from device enrolment initial request. Contains the masked phone number and next steps in the enrolment verification flow.
 */
@Keep
data class EnrolmentResponse(
    @SerializedName("nonce")
    val nonce: String,
    @SerializedName("maskedPhoneNumber")
    val maskedPhoneNumber: String,
    @SerializedName("config")
    val config: Config
)
