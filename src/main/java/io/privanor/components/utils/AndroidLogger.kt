/*
 * Implements Logger by forwarding each level to android.util.Log under the one tag given at
 * construction.
 */
package io.privanor.components.utils

import android.util.Log

class AndroidLogger(
    private val tag: String
) : Logger {

    override fun i(message: String) {
        Log.i(tag, message)
    }

    override fun e(message: String) {
        Log.e(tag, message)
    }

    /**
     * Passing the throwable lets Log append its stack trace to the message.
     */
    override fun e(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }

    override fun d(message: String) {
        Log.d(tag, message)
    }

    override fun w(message: String) {
        Log.w(tag, message)
    }

    override fun v(message: String) {
        Log.v(tag, message)
    }

}
