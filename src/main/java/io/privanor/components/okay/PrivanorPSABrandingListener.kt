/*
 * Callback pair for a branding request, delivering an OkayBrandingResponse on success or an
 * ErrorResponse on failure.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorPSABrandingListener {
  @Keep
  fun onSuccess(branding: OkayBrandingResponse)

  @Keep
  fun onFailed(error: ErrorResponse)
}
