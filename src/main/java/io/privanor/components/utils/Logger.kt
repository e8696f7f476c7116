/*
 * Abstracts leveled logging: info, error with an optional throwable, debug, warning and verbose.
 */
package io.privanor.components.utils

interface Logger {

    fun i(message: String)

    fun e(message: String)

    fun e(message: String, throwable: Throwable)

    fun d(message: String)

    fun w(message: String)

    fun v(message: String)

}
