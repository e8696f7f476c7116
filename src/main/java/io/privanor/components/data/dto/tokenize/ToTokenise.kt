/*
 * Gson DTO for one value with an optional permanent flag; the field-targeted annotations name the
 * JSON keys on the backing fields.
 */
package io.privanor.components.data.dto.tokenize

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ToTokenise(

	@field:SerializedName("permanent")
	val permanent: Boolean? = null,

	@field:SerializedName("value")
	val value: String? = null,
)
