/*
 * Shows long-duration snackbars with fixed tints and text, each with an OK action that dismisses
 * it before it times out.
 */
package io.privanor.components.okay.enrollment

import android.graphics.Color
import android.view.View

import com.google.android.material.snackbar.Snackbar

class SnackbarHelperImp : SnackbarHelper {
    override fun createInfoSnack(rootView: View) {
        val snack = Snackbar.make(rootView, "OTP Code Sent", Snackbar.LENGTH_LONG).apply {
            setBackgroundTint(Color.parseColor("#89CFF0"))
            // The action only dismisses the snackbar early; otherwise it hides after LENGTH_LONG.
            setAction("OK") { dismiss() }
        }
        snack.show()
    }

    override fun createErrorSnack(rootView: View, msg: String?) {
        // A null msg falls back to the fixed failure text.
        val snack = Snackbar.make(rootView, msg ?: "Verification Failed", Snackbar.LENGTH_LONG).apply {
            setBackgroundTint(Color.parseColor("#FFBF00"))
            setAction("OK") { dismiss() }
        }
        snack.show()
    }
}
