/*
 * Gives tests a polling wait: it idles the main looper so posted callbacks run, checks the
 * condition, and fails after five seconds.
 */
package io.privanor.components

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds; network answers arrive on other threads. */
internal fun settle(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}
