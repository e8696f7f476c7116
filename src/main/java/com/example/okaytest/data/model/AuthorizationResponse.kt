/*
 * Pairs a session external ID with its Status; @Keep stops code shrinking from removing it.
 */
package com.example.okaytest.data.model

import androidx.annotation.Keep

@Keep
data class AuthorizationResponse(
    val sessionExternalId: String,
    val status: Status,
)
