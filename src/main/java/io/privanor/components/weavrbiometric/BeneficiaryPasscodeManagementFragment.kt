package io.privanor.components.weavrbiometric

import android.util.Log
import io.privanor.components.R

/**
 * Confirms a beneficiary change with the user's passcode instead of a biometric: the completed
 * passcode is checked against the challenge through the PIN fallback call. Success closes the
 * activity; a wrong passcode is cleared so it can be entered again.
 */
class BeneficiaryPasscodeManagementFragment : BaseNumpadFragment() {

    override fun getLayoutResId(): Int = R.layout.activity_payment_authorization

    override fun onCompletedPin(enteredPin: String) {
        PrivanorPsaManager.syncPinFallback(enteredPin) { result ->
            result.onSuccess { activity?.finish() }
            result.onFailure { error ->
                Log.e("BeneficiaryPasscode", "Passcode rejected: ${error.message}")
                this.enteredPin.clear()
            }
        }
    }
}
