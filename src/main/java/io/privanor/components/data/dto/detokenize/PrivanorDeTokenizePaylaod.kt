/*
 * Gson model of three nullable fields, random, permanent and token, all defaulting to null.
 */
package io.privanor.components.data.dto.detokenize

import com.google.gson.annotations.SerializedName

data class PrivanorDeTokenizePaylaod(
  @SerializedName("random") val random: String? = null,
  @SerializedName("permanent") val permanent: Boolean? = null,
  @SerializedName("token") val token: String? = null
)
