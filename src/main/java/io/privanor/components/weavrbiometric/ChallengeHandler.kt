/*
 * Each implementation takes one kind of fetched challenge and the activity from which its screen
 * is opened.
 */
package io.privanor.components.weavrbiometric

import android.app.Activity
import io.privanor.components.data.dto.login.ChallengeResponse

/**
 * Opens the screen for one kind of fetched challenge. PrivanorPsaManager.issueChallenge picks the
 * handler by the challenge's PSAChallengeType.
 */
interface ChallengeHandler {
    fun handle(activity: Activity, challengeResponse: ChallengeResponse)
}
