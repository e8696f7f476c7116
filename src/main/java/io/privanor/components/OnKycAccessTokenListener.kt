/*
 * Generic in T so each KYI call can deliver its own body type, while all failures share
 * ErrorResponse.
 */
package io.privanor.components

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

/**
 * Result of a KYI call; a success without a body passes null.
 */
@Keep
interface OnKycAccessTokenListener<T> {
    fun onAccessTokenRcvComplete(result: T?)

    fun onAccessTokenRcvFailed(error: ErrorResponse)
}
