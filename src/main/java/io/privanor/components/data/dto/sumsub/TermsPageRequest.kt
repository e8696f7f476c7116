/*
 * Request body naming the terms page language, defaulting to EN when no language is passed.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TermsPageRequest(
    @SerializedName("language")
    val language: String? = "EN")
