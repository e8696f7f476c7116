/*
 * The success map is nullable, so callers check for null before reading tokens by field key.
 */
package io.privanor.components

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

/**
 * Result of tokenizing secure fields: the tokens by field key.
 */
@Keep
interface OnTokenizeListener {
    fun onTokenizeComplete(tokenizedResult: Map<String, String>?)

    fun onTokenizeFailed(error: ErrorResponse)
}
