/*
 * Reuses BaseNumpadFragment's numpad with the payment authorization layout. onCreate stores the
 * nonce of the challenge in the activity's intent, and each completed passcode goes to
 * syncPinFallback.
 */
package io.privanor.components.weavrbiometric

import android.os.Bundle
import android.util.Log
import io.privanor.components.R
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.ConfirmBeneficiaryResponse
import io.privanor.components.utils.SessionUtil

/**
 * Confirms a beneficiary change with the user's passcode instead of a biometric: the completed
 * passcode is checked against the challenge through the PIN fallback call. Success closes the
 * activity; a wrong passcode is cleared so it can be entered again.
 */
class BeneficiaryPasscodeManagementFragment : BaseNumpadFragment() {

    override fun getLayoutResId(): Int = R.layout.activity_payment_authorization

    /**
     * If the intent holds another kind of challenge, the safe cast gives null and the nonce
     * already in the session is left as it is.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The PIN check signs the nonce it reads back from the session: store the one of the
        // challenge HostActivity was started with.
        (requireActivity().intent.getParcelableExtra<ChallengeResponse>(HostActivityIntentFactory.EXTRA_CHALLENGE_RESPONSE)
            as? ConfirmBeneficiaryResponse)?.let { SessionUtil(requireContext()).setNonce(it.nonce) }
    }

    override fun onCompletedPin(enteredPin: String) {
        // onSuccess and onFailure are applied to the result separately, and only the matching one
        // runs.
        PrivanorPsaManager.syncPinFallback(enteredPin) { result ->
            result.onSuccess { activity?.finish() }
            result.onFailure { error ->
                Log.e("BeneficiaryPasscode", "Passcode rejected: ${error.message}")
                // this.enteredPin is the property inherited from BaseNumpadFragment, not the
                // parameter of the same name.
                this.enteredPin.clear()
            }
        }
    }
}
