/*
 * Gson DTO wrapping one optional ToTokenise object under the toTokenise key.
 */
package io.privanor.components.data.dto.tokenize

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PrivanorTokenizeValues(
	@SerializedName("toTokenise")
	val toTokenise: ToTokenise? = null
)
