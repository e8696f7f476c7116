/*
 * Gson model holding a nullable string-to-string map under the "tokens" key.
 */
package io.privanor.components.data.dto.anon_tokenize

import com.google.gson.annotations.SerializedName

data class AnonTokenRes(
  @SerializedName("tokens") val tokens: Map<String, String>? = null
)
