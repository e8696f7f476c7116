/*
 * A PIN-entry screen used as a fallback way to authenticate, built on BaseNumpadFragment, which
 * supplies the layout and the numpad hooks overridden here. A completed PIN is sent to
 * PrivanorPsaManager.doPinFallback. The waiting caller is answered through the shared
 * PrivanorPsaManager.authenticationCallback, which is invoked once and then cleared. It gets
 * success after an accepted PIN and failure when the cross button is pressed, and both paths
 * finish the host activity. A rejected PIN only logs and records analytics, leaving the screen
 * open for another attempt.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import io.privanor.components.R
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.data.dto.enrol.ErrorResponseException
import io.privanor.components.weavrbiometric.utils.CustomNumpadView

class PinFallbackFragment : BaseNumpadFragment() {
    override fun getLayoutResId(): Int = R.layout.activity_pin_fallback

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        if (rootView == null) {
            Log.e(TAG, "Couldn't create the pin fallback fragment UI")
            return null
        }
        // The lateinit numpad field is assigned here, after the base view exists, so it must not
        // be read before onCreateView has run.
        customNumpadView = rootView.findViewById(R.id.customNumpad)
        customNumpadView.setDeleteButtonTint(Color.parseColor("#47befe"))

        // Closing the PIN screen answers the waiting caller with a failure.
        rootView.findViewById<ImageButton>(R.id.crossButton)?.setOnClickListener {
            PrivanorPsaManager.authenticationCallback?.invoke(Result.failure(Exception("Passcode entry cancelled")))
            // Clearing the shared callback stops a later success or cancel from answering the same
            // caller a second time.
            PrivanorPsaManager.authenticationCallback = null
            requireActivity().finish()
        }
        return rootView
    }

    override fun onForgotClicked() {
        PrivanorPsaManager.onForgotPasscode?.invoke()
    }

    override fun onCompletedPin(enteredPin: String) {
        Log.i(TAG, "Completed entering pin")
        PrivanorPsaManager.doPinFallback(enteredPin) { result ->
            result.onSuccess {
                // The flag is set before the caller is answered, so code reacting to the success
                // already sees that the PIN path was used.
                PrivanorPsaManager.pinFallbackUsed = true
                Log.i(TAG, "Pin fallback succeeded: $it")
                PrivanorPsaManager.authenticationCallback?.invoke(Result.success(Unit))
                PrivanorPsaManager.authenticationCallback = null
                PrivanorAnalyticsTracker.trackLogsInWithPinFallback()
                requireActivity().finish()
            }
            result.onFailure { error ->
                when (error) {
                    is ErrorResponseException -> Log.e(TAG, "Pin fallback failed: ${error.errorResponse.message}")
                    else -> Log.e(TAG, "Pin fallback failed: ${error.message}")
                }
                PrivanorAnalyticsTracker.trackServerRejectsPinFallback()
                PrivanorAnalyticsTracker.trackNetworkError("one", "pin_fallback", "Network Issue")
                // The screen stays open for another try, so the caller keeps waiting: a right PIN
                // answers it with success, the cross button with a failure.
            }
        }
    }

    /**
     * Declared at the bottom but initialised at construction, before any lifecycle or click
     * callback can log with it.
     */
    private val TAG = "PrivanorPinFallback"
    private lateinit var customNumpadView: CustomNumpadView
}
