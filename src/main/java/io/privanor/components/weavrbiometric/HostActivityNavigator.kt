/*
 * Maps an action string and a challenge to the fragment HostActivity shows for it. getFragment
 * rejects a null or empty action, returns the pin fallback screen without needing a challenge,
 * then requires a challenge and looks up a creator in a fixed action table. Some creators check
 * the challenge's concrete type and throw IllegalArgumentException on a mismatch, so a wrong
 * pairing surfaces as an exception, not a null.
 */
package io.privanor.components.weavrbiometric

import android.util.Log
import androidx.fragment.app.Fragment
import io.privanor.components.data.dto.login.BankTransferResponse
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.ConfirmBeneficiaryResponse
import io.privanor.components.data.dto.login.LoginAuthorizationResponse
import io.privanor.components.data.dto.login.PaymentAuthorizationResponse

object HostActivityNavigator {
    /**
     * Each creator receives a non-null challenge; those for payment authorization, beneficiary
     * passcode management and pin fallback ignore it.
     */
    private val fragmentMap = mapOf<String, (ChallengeResponse) -> Fragment>(
        PrivanorActions.ACTION_LOGIN_AUTHORIZATION to { response ->
            require(response is LoginAuthorizationResponse)
            // The require above throws IllegalArgumentException unless the challenge is a login
            // authorization, and it narrows the type passed to newInstance.
            LoginAuthorizationFragment.newInstance(response)
        },
        PrivanorActions.ACTION_PAYMENT_AUTHORIZATION to { response ->
            PaymentAuthorizationFragment()
        },
        PrivanorActions.ACTION_PAYMENT_OWT_AUTHORIZATION to { response ->
            if (response is BankTransferResponse) {
                PaymentAuthorizationOWTFragment.newInstance(response)
            } else {
                throw IllegalArgumentException("Invalid response for PaymentAuthorizationOWTFragment")
            }
        },
        PrivanorActions.ACTION_PIN_FALLBACK to { response ->
            PinFallbackFragment()
        },
        PrivanorActions.ACTION_BENEFICIARY_MANAGEMENT to { response ->
            if (response is ConfirmBeneficiaryResponse) {
                BeneficiaryManagementFragment.newInstance(response)
            } else {
                throw IllegalArgumentException("Invalid response for BeneficiaryManagementFragment")
            }
        },
        PrivanorActions.ACTION_BENEFICIARY_PASSCODE_MANAGEMENT to { response ->
            BeneficiaryPasscodeManagementFragment()
        },
        PrivanorActions.ACTION_3DS_AUTHENTICATION to { response ->
            if (response is PaymentAuthorizationResponse) {
                AuthorizationFragment.newInstance(response)
            } else {
                throw IllegalArgumentException("Invalid response for AuthorizationFragment")
            }
        }
    )

    fun getFragment(action: String?, challengeResponse: ChallengeResponse?): Fragment? {
        if (action.isNullOrEmpty()) {
            Log.e("HostActivityNavigator", "Null or empty action.")
            return null
        }

        // The pinfallback action doesn't necessarily need challengeResponse
        if (action == PrivanorActions.ACTION_PIN_FALLBACK) {
            // Checked before the null test, so this action yields a screen even without a
            // challenge, and its table entry is never reached.
            return PinFallbackFragment()
        }

        // So for other actions, we do need challengeResponse
        if (challengeResponse == null) {
            Log.e("HostActivityNavigator", "Null challengeResponse for action=$action.")
            return null
        }

        // Now we safely call fragmentMap, passing the non-null challengeResponse
        val fragmentCreator = fragmentMap[action]
        // An action absent from the table returns null, and HostActivity then finishes.
        if (fragmentCreator == null) {
            Log.e("HostActivityNavigator", "No fragment mapped for action=$action.")
            return null
        }

        return fragmentCreator(challengeResponse)
    }
}
