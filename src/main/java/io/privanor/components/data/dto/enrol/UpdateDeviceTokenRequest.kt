/*
 * Request body holding a device id and its token, the token sent under the JSON key
 * registrationToken.
 */
package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UpdateDeviceTokenRequest(
    val deviceId: String,
    @SerializedName("registrationToken") val deviceToken: String
) {
    override fun toString(): String {
        return deviceToken
    }
}
