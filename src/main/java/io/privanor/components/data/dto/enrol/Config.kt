package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Data class representing the configuration settings for the enrolment process.
 *
 * @property verificationStep The verification step for the enrolment flow.
 */
@Keep
data class Config(
    @SerializedName("verificationStep")
    val verificationStep: String
)
