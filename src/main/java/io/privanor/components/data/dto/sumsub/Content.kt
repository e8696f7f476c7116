/*
 * Holds nullable text pieces for one screen; only done may be omitted when constructed.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class Content(
    val heading: String?,
    val step1: String?,
    val downloadLinkText: String?,
    val step2: String?,
    val termsAcceptance: String?,
    val buttonText: String?,
    val done: String? = null
)
