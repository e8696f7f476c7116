/*
 * Numeric code with a message, used as the status field of both response models.
 */
package com.example.okaytest.data.model

import androidx.annotation.Keep

@Keep
data class Status(val code: Int, val message: String)
