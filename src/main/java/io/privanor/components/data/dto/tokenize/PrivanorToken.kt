/*
 * Gson DTO carrying one nullable string under the JSON key toTokenise.
 */
package io.privanor.components.data.dto.tokenize

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PrivanorToken(
    @SerializedName(value="toTokenise")
    val toTokenise: String? = null
)
