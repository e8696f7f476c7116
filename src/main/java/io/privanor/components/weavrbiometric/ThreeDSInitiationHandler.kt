/*
 * A ChallengeHandler that answers a 3DS challenge by opening HostActivity with the 3DS action and
 * the received ChallengeResponse.
 */
package io.privanor.components.weavrbiometric

import android.app.Activity

import io.privanor.components.data.dto.login.ChallengeResponse

class ThreeDSInitiationHandler: ChallengeHandler {
    override fun handle(activity: Activity, challengeResponse: ChallengeResponse) {
        handleThreeDSInitiation(activity, challengeResponse)
    }

    private fun handleThreeDSInitiation(activity: Activity, challengeResponse: ChallengeResponse) {
        HostActivity.start(activity, PrivanorActions.ACTION_3DS_AUTHENTICATION, challengeResponse)
    }
}
