/*
 * Holds a linking code, QR image string, nested Status and error code.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class OkayLinking(
    val linkingCode: String,
    val linkingQrImg: String,
    val status: Status,
    val errorCode: String
)
