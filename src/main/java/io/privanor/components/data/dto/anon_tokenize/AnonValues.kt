/*
 * Module-internal Gson model wrapping one nullable AnonPassword under the "password" key.
 */
package io.privanor.components.data.dto.anon_tokenize

import com.google.gson.annotations.SerializedName

internal data class AnonValues(
  @SerializedName("password") val anonPassword: AnonPassword? = null
)
