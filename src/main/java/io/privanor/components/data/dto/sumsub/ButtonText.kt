/*
 * Holds the two optional button labels, read and accept.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class ButtonText(
    val readButtonText: String? ,
    val acceptButtonText: String? ,
)
