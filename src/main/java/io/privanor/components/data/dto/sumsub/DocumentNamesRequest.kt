/*
 * Wraps a single non-null document name for a request list.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class DocumentNamesRequest(
    val name : String
)
