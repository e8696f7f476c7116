/*
 * Gson model pairing a value string with a nullable permanent flag.
 */
package io.privanor.components.data.dto.anon_tokenize

import com.google.gson.annotations.SerializedName

data class AnonPassword(
  @SerializedName("permanent") val permanent: Boolean? = null,
  @SerializedName("value") val value: String? = null
)
