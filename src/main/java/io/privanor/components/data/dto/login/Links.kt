/*
 * Gson model for a links block holding an optional self entry that is null when absent.
 */
package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

data class Links(

	@SerializedName("self")
	val self: Self? = null
)
