/*
 * Gson model for an embedded block holding an optional, nullable list of error items.
 */
package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

data class Embedded(

	@SerializedName("errors")
	val errors: List<ErrorsItem?>? = null
)
