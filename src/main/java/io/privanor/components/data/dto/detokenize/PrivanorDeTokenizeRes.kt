/*
 * Gson model reading one nullable string from the JSON "value" key.
 */
package io.privanor.components.data.dto.detokenize

import com.google.gson.annotations.SerializedName

data class PrivanorDeTokenizeRes(@SerializedName("value") val value: String? = null)
