/*
 * Delays actions on the main looper and keeps at most one pending action, shared by all callers.
 */
package io.privanor.components.utils

import android.os.Handler
import android.os.Looper

object Debounce {

    private val handler: Handler = Handler(Looper.getMainLooper())

    private var runnable: Runnable? = null

    fun debounce(delayMillis: Long, action: () -> Unit) {

        // Cancelling first means a burst of calls runs only its last action.
        runnable?.let { handler.removeCallbacks(it) }

        val runnable = Runnable { action() }

        this.runnable = runnable

        handler.postDelayed(runnable, delayMillis)
    }

}
