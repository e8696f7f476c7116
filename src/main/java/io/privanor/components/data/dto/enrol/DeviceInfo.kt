package io.privanor.components.data.dto.enrol

import android.os.Build
import com.google.errorprone.annotations.Keep
import com.google.gson.annotations.SerializedName

/**
 * Data class representing information about the user's device.
 *
 * This class is used within the `io.privanor.components.data.dto.enrol` package to transmit details about the device making the enrollment request.
 *
 * @property deviceMaker The manufacturer of the device.
 * @property deviceModel The specific model of the device.
 */
@Keep
data class DeviceInfo(
    @SerializedName("deviceMaker")
    val deviceMaker: String,
    @SerializedName("deviceModel")
    val deviceModel: String
) {
    companion object {
        /**
         * Describes the device this code runs on, using Android build constants, so an enrolment
         * request reports the phone's manufacturer and model; each call returns a new instance.
         */
        fun info(): DeviceInfo {
            return DeviceInfo(
                Build.MANUFACTURER,
                Build.MODEL
            )
        }
    }
}
