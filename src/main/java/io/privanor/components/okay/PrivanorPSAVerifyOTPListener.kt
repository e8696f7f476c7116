/*
 * Callback pair for OTP verification, returning a response string or an ErrorResponse.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorPSAVerifyOTPListener {
  @Keep
  fun onSuccess(response: String)
  @Keep
  fun onFailed(error: ErrorResponse)
}
