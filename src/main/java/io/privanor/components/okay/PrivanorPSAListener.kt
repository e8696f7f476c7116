/*
 * Generic callback pair returning a success message string or an ErrorResponse.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorPSAListener {
  @Keep
  fun onSuccess(message: String)

  @Keep
  fun onFailed(error: ErrorResponse)
}
