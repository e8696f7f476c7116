/*
 * Pairs a numeric status code with its message; OkayLinking nests one.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class Status(
    val code: Int,
    val message: String
)
