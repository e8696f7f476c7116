/*
 * Shows an info or an error snackbar on a given view.
 */
package io.privanor.components.okay.enrollment

import android.view.View

interface SnackbarHelper {
    fun createInfoSnack(rootView: View)
    fun createErrorSnack(rootView: View, msg: String?)
}
