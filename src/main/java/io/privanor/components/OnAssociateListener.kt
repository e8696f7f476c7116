/*
 * Success carries no data; failure carries an ErrorResponse describing what went wrong.
 */
package io.privanor.components

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

/**
 * Result of associating the user token with the UX components.
 */
@Keep
interface OnAssociateListener {
    fun onAssociateComplete()

    fun onAssociateFailed(error: ErrorResponse)
}
