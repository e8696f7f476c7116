/*
 * Callback pair for a session step: success carries a message with optional challenge type and id.
 */
package io.privanor.components.okay

import androidx.annotation.Keep
import io.privanor.components.okay.utils.PSAChallengeType
import io.privanor.components.utils.ErrorResponse

@Keep
interface PrivanorPSASessionListener {
  @Keep
  fun onSuccess(message: String, challengeType: PSAChallengeType?, challengeId: String?)

  @Keep
  fun onFailed(error: ErrorResponse)
}
