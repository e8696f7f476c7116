/*
 * Gson model for one error entry, whose message stays null when the key is absent.
 */
package io.privanor.components.data.dto.login

import com.google.gson.annotations.SerializedName

data class ErrorsItem(

	@SerializedName("message")
	val message: String? = null
)
