/*
 * Callback pair for an OTP issue request, delivering the OtpIssueResponse on success or an
 * ErrorResponse.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorPSARequestOTPListener {
  @Keep
  fun onSuccess(response: OtpIssueResponse)

  @Keep
  fun onFailed(error: ErrorResponse)
}
