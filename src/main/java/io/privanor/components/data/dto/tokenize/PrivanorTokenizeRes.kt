/*
 * Gson response DTO that reads the tokens JSON object into a nullable map of string keys to
 * strings.
 */
package io.privanor.components.data.dto.tokenize

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PrivanorTokenizeRes(
    @SerializedName(value ="tokens")
	val privanorToken: Map<String, String>? = null
)
