package io.privanor.components.data.dto.enrol

import com.google.errorprone.annotations.Keep
import com.google.gson.annotations.SerializedName

/**
 * JSON payload for device enrolment request.
 */
@Keep
data class EnrolRequest(
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("deviceInfo")
    val deviceInfo: DeviceInfo
)
