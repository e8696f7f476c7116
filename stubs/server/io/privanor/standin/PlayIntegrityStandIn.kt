/*
 * Stand-in for the Play Integrity service (com.google.android.play.core.integrity.IntegrityManager),
 * which needs Google Play on a device. Handed to PrivanorPsaManager.configureForTesting, it answers
 * each token request with a token of its own: the request's nonce and cloud project number and
 * this app's package name, Base64url JSON, which EnrolModule reads back (Google would decrypt it).
 */
package io.privanor.standin

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.gson.Gson
import java.util.Base64

class PlayIntegrityStandIn(private val packageName: String) : IntegrityManager {

    override fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        // The service refuses nonces outside 16..500 characters.
        if (request.nonce().length !in 16..500) {
            // Unlike Play Integrity, which fails the task with an IntegrityServiceException
            // carrying an error code and also rejects nonces that are not web-safe Base64, this
            // checks only the length and fails with an IllegalArgumentException.
            return Tasks.forException(IllegalArgumentException("Nonce length must be 16 to 500 characters"))
        }
        val claims = mapOf(
            "nonce" to request.nonce(),
            "cloudProjectNumber" to request.cloudProjectNumber()?.toString(),
            "packageName" to packageName,
        )
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(Gson().toJson(claims).toByteArray())
        return Tasks.forResult(object : IntegrityTokenResponse() {
            override fun token(): String = token

            override fun showDialog(activity: Activity, code: Int): Task<Int> =
                Tasks.forException(UnsupportedOperationException("No remediation dialogs without Google Play"))
        })
    }

    companion object {
        /** The claims of a token made here, or null when it is not one. */
        fun claims(token: String?): Map<String, String>? = try {
            @Suppress("UNCHECKED_CAST")
            Gson().fromJson(String(Base64.getUrlDecoder().decode(token)), Map::class.java) as Map<String, String>
        } catch (e: RuntimeException) {
            null
        }
    }
}
