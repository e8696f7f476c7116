/*
 * Describes a named document by URL; isRead is mutable and starts false.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class Document(
    val url : String?,
    val name: String?,
    var isRead: Boolean = false
)
