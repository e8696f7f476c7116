/*
 * Routes a challenge to the host screen: handle forwards every ChallengeResponse, whatever it
 * contains, to HostActivity.start with the outgoing payment authorisation action.
 */
package io.privanor.components.weavrbiometric

import android.app.Activity
import io.privanor.components.data.dto.login.ChallengeResponse

class PaymentInitiationHandler : ChallengeHandler {

    private fun handlePaymentInitiation(activity: Activity, response: ChallengeResponse) {
        // Delegate to the HostActivity to open the appropriate fragment
        HostActivity.start(activity, PrivanorActions.ACTION_PAYMENT_OWT_AUTHORIZATION, response)
    }

    override fun handle(activity: Activity, challengeResponse: ChallengeResponse) {
        handlePaymentInitiation(activity, challengeResponse)
    }
}
