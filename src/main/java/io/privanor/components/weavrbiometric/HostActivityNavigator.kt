package io.privanor.components.weavrbiometric

import android.util.Log
import androidx.fragment.app.Fragment
import io.privanor.components.data.dto.login.BankTransferResponse
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.ConfirmBeneficiaryResponse
import io.privanor.components.data.dto.login.LoginAuthorizationResponse
import io.privanor.components.data.dto.login.PaymentAuthorizationResponse

/**
 * Maps each action to a fragment factory. Where a fragment needs a particular ChallengeResponse
 * subtype, its factory checks for it.
 */
object HostActivityNavigator {
    private val fragmentMap = mapOf<String, (ChallengeResponse) -> Fragment>(
        "com.privanor.biometric.ACTION_LOGIN_AUTHORISATION" to { response ->
            require(response is LoginAuthorizationResponse)
            // require throws IllegalArgumentException if the response is not a
            // LoginAuthorizationResponse.
            LoginAuthorizationFragment.newInstance(response)
        },
        "com.privanor.biometric.ACTION_PAYMENT_AUTHORISATION" to { response ->
            PaymentAuthorizationFragment()
        },
        "com.privanor.biometric.ACTION_PAYMENT_OWT_AUTHORISATION" to { response ->
            if (response is BankTransferResponse) {
                PaymentAuthorizationOWTFragment.newInstance(response)
            } else {
                // A subtype mismatch throws rather than returning null, so it propagates out of
                // getFragment.
                throw IllegalArgumentException("Invalid response for PaymentAuthorizationOWTFragment")
            }
        },
        "com.privanor.biometric.ACTION_PIN_FALLBACK" to { response ->
            PinFallbackFragment()
        },
        "com.privanor.biometric.ACTION_BENEFICIARY_MANAGEMENT" to { response ->
            if (response is ConfirmBeneficiaryResponse) {
                BeneficiaryManagementFragment.newInstance(response)
            } else {
                throw IllegalArgumentException("Invalid response for BeneficiaryManagementFragment")
            }
        },
        "com.privanor.biometric.ACTION_BENEFICIARY_PASSCODE_MANAGEMENT" to { response ->
            BeneficiaryPasscodeManagementFragment()
        },
        "com.privanor.biometric.3DS_AUTHENTICATION" to { response ->
            if (response is PaymentAuthorizationResponse) {
                AuthorizationFragment.newInstance(response)
            } else {
                throw IllegalArgumentException("Invalid response for AuthorizationFragment")
            }
        }
    )

    fun getFragment(action: String?, challengeResponse: ChallengeResponse?): Fragment? {
        // Returns null, with a log line, for an empty action, a missing challengeResponse, or an
        // unmapped action. HostActivity then finishes.
        if (action.isNullOrEmpty()) {
            Log.e("HostActivityNavigator", "Null or empty action.")
            return null
        }

        // The pinfallback action doesn't necessarily need challengeResponse
        if (action == "com.privanor.biometric.ACTION_PIN_FALLBACK") {
            return PinFallbackFragment()
        }

        // So for other actions, we do need challengeResponse
        if (challengeResponse == null) {
            Log.e("HostActivityNavigator", "Null challengeResponse for action=$action.")
            return null
        }

        // Now we safely call fragmentMap, passing the non-null challengeResponse
        val fragmentCreator = fragmentMap[action]
        if (fragmentCreator == null) {
            Log.e("HostActivityNavigator", "No fragment mapped for action=$action.")
            return null
        }

        // Can throw IllegalArgumentException when the response subtype does not match the action.
        return fragmentCreator(challengeResponse)
    }
}
