/*
 * Maps string keys to AnonPassword entries under "values"; enrolment_key has no default, unlike
 * the map.
 */
package io.privanor.components.data.dto.anon_tokenize

import com.google.gson.annotations.SerializedName

data class AnonTokenDto(
  @SerializedName("values") val anonValues: Map<String, AnonPassword>? = null,
  @SerializedName("enrolment_key") val enrolmentKey: String
)
