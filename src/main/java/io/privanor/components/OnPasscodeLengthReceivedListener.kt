/*
 * Success delivers the PrivanorPasscodeLengthData as one object; failure delivers an ErrorResponse
 * and no passcode data at all.
 */
package io.privanor.components

import androidx.annotation.Keep
import io.privanor.components.data.dto.login.PrivanorPasscodeLengthData
import io.privanor.components.utils.ErrorResponse

/**
 * Result of asking the programme for its passcode type and length.
 */
@Keep
interface OnPasscodeLengthReceivedListener {
    fun onPasscodeLengthReceivedSuccess(passcodeLengthReceivedResult: PrivanorPasscodeLengthData)

    fun onPasscodeLengthFailed(error: ErrorResponse)
}
