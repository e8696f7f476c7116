/*
 * Carries one device id; SerializedName pins its JSON key to deviceId.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EnrolOTPRequest(
    @SerializedName("deviceId")
    val deviceId: String
)
