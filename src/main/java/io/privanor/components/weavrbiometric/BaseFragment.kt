/*
 * Gives each challenge screen two shared flows. confirmScaChallenge wraps authenticateTransaction
 * around PrivanorPsaManager's verification and reports the outcome to analytics.
 * applyBrandingToView paints the background on the root view, then text colour and font on the ids
 * from getTextViewIdsForBranding. It then colours and sets the font on the buttons from
 * getButtonSpecsForBranding, so a subclass only has to name its views.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import io.privanor.components.PrivanorResult
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.ErrorResponse

/**
 * Base for the challenge screens: runs the biometric prompt before a transaction is confirmed and
 * paints the programme's branding on the views each screen names.
 */
abstract class BaseFragment : Fragment() {

    /**
     * A button to brand: its view id and the colours, as "#RRGGBB" text, for its background and
     * label.
     */
    data class ButtonSpec(@IdRes val id: Int, val backgroundColor: String?, val textColor: String?)

    /**
     * Views that take the branding's text colour and typeface.
     */
    abstract fun getTextViewIdsForBranding(): IntArray

    /**
     * Receives the branding so that each subclass can choose which of its colour pairs goes on
     * which button.
     */
    abstract fun getButtonSpecsForBranding(branding: OkayBrandingResponse): List<ButtonSpec>

    /**
     * Shows PrivanorPsaManager's biometric prompt. The prompt's callback is also the one the PIN
     * fallback answers, so onSuccess runs after either a recognised biometric or a right PIN, and
     * onFailure after a prompt error or a cancelled PIN entry; a rejected attempt leaves the prompt
     * or PIN screen open for another.
     */
    protected fun authenticateTransaction(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) {
        // The result's onSuccess and onFailure are chained, so exactly one of the two lambdas runs
        // for each result.
        PrivanorPsaManager.authenticateWithBiometrics(requireActivity()) { result ->
            result.onSuccess { onSuccess() }.onFailure(onFailure)
        }
    }

    /**
     * Confirm on an SCA challenge screen. After a PIN fallback the challenge is already answered,
     * so only the flag is cleared; otherwise the signed nonce is verified and success closes the
     * activity, while a failure leaves the screen open for another attempt.
     */
    protected fun confirmScaChallenge() {
        authenticateTransaction(onSuccess = {
            if (PrivanorPsaManager.pinFallbackUsed) {
                // Cleared so that the next confirm goes through the verification again.
                PrivanorPsaManager.pinFallbackUsed = false
                return@authenticateTransaction
            }
            PrivanorPsaManager.verifyScaChallenge(object : PrivanorResult<Unit, ErrorResponse> {
                override fun onSuccess(result: Unit?) {
                    PrivanorAnalyticsTracker.trackChallengeFlowCompletedSuccessfully()
                    // activity may already be null if the fragment was detached while verifying,
                    // and then nothing is closed.
                    activity?.finish()
                }

                override fun onFailure(error: ErrorResponse) {
                    // The numeric code is passed to analytics as text, together with the error
                    // body.
                    PrivanorAnalyticsTracker.trackChallengeFlowFailed(error.message, error.code.toString(), error.body)
                }
            })
        }, onFailure = { Log.e("BaseFragment", "Biometric check failed: ${it.message}") })
    }

    /**
     * A missing or unparsable colour leaves that view as the layout drew it; a null typeface keeps
     * the layout's font.
     */
    fun applyBrandingToView(view: View, branding: OkayBrandingResponse, typeface: Typeface?) {
        parseColor(branding.backgroundColor)?.let { view.setBackgroundColor(it) }

        val textColor = parseColor(branding.textColor)
        // findViewById may return null for an id the layout lacks, and that id is then skipped.
        getTextViewIdsForBranding().forEach { id ->
            view.findViewById<TextView>(id)?.let { textView ->
                textColor?.let { textView.setTextColor(it) }
                typeface?.let { textView.typeface = it }
            }
        }

        // Buttons are painted last, so an id that is in both lists ends with the button colours.
        getButtonSpecsForBranding(branding).forEach { spec ->
            view.findViewById<Button>(spec.id)?.let { button ->
                parseColor(spec.backgroundColor)?.let { button.setBackgroundColor(it) }
                parseColor(spec.textColor)?.let { button.setTextColor(it) }
                typeface?.let { button.typeface = it }
            }
        }
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a colour name and throws on
     * anything else. runCatching turns that into null, so "#12345" leaves the view unchanged.
     */
    private fun parseColor(color: String?): Int? =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() }
}
