/*
 * Groups a linking code, a QR image string, a Status and an error code into one value.
 */
package com.example.okaytest.data.model

import androidx.annotation.Keep

@Keep
data class OkayLinking(
    val linkingCode: String,
    val linkingQrImg: String,
    val status: Status,
    val errorCode: String,
)
