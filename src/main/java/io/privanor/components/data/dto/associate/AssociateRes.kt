/*
 * Gson model carrying a single nullable string read from the "random" key.
 */
package io.privanor.components.data.dto.associate

import com.google.gson.annotations.SerializedName

data class AssociateRes(
  @SerializedName("random") val random: String? = null
)
