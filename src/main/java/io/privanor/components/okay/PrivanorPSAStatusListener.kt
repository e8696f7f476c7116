/*
 * Callback pair reporting enrollment as a Boolean on success, or an ErrorResponse on failure.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorPSAStatusListener {
  @Keep
  fun onSuccess(isEnrolled: Boolean)

  @Keep
  fun onFailed(error: ErrorResponse)

}
