/*
 * Callback pair for a login attempt: onSuccess gets possibly null login data, onFailed an
 * ErrorResponse.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorLoginListener {
  @Keep
  fun onSuccess(loginResponse: PrivanorSecureLoginData?)

  @Keep
  fun onFailed(error: ErrorResponse)
}
