/*
 * Gson request body pairing a nullable random string with a keyed map of ToTokenise entries under
 * values.
 */
package io.privanor.components.data.dto.tokenize

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PrivanorTokenizePayload(
	@SerializedName("random")
	val random: String? = null,

	@SerializedName(value ="values")
	val privanorTokenizeValues: Map<String, ToTokenise>? = null
)
