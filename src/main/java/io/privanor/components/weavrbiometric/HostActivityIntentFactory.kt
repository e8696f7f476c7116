/*
 * Builds the intent that opens HostActivity with an action and an optional challenge in one extra.
 */
package io.privanor.components.weavrbiometric

import android.content.Context
import android.content.Intent
import io.privanor.components.data.dto.login.ChallengeResponse

object HostActivityIntentFactory {
    /**
     * The extra HostActivity reads the challenge from.
     */
    const val EXTRA_CHALLENGE_RESPONSE = "challengeResponse"

    fun createIntent(context: Context, action: String, challengeResponse: ChallengeResponse?): Intent {
        return Intent(context, HostActivity::class.java).apply {
            this.action = action
            putExtra(EXTRA_CHALLENGE_RESPONSE, challengeResponse)
            // With SINGLE_TOP and CLEAR_TOP, a running HostActivity is brought forward and
            // receives the intent in onNewIntent.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
