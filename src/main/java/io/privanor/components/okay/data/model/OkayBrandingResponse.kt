/*
 * Holds six color strings and a font family name, all nullable, so callers must handle any being
 * absent.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class OkayBrandingResponse(
        val backgroundColor: String?,
        val confirmButtonColor: String?,
        val confirmTextColor: String?,
        val declineButtonColor: String?,
        val declineTextColor: String?,
        val fontFaceFamily: String?,
        val textColor: String?
)
