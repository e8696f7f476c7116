/*
 * Groups document names with the device id and type, all non-null.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class DocumentRequest(
    val documents : List<DocumentNamesRequest>,
    val deviceId : String,
    val deviceType : String
)
