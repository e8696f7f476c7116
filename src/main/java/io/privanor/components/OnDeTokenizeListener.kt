/*
 * The recovered value arrives as one String, unlike the per-field map of OnTokenizeListener.
 */
package io.privanor.components

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

/**
 * Result of turning a token back into the value it stands for.
 */
@Keep
interface OnDeTokenizeListener {
    fun onDeTokenizeComplete(deTokenisedResult: String)

    fun onDeTokenizeFailed(error: ErrorResponse)
}
