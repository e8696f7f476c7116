/*
 * Single callback through which the outcome of sending accepted terms is reported.
 */
package io.privanor.components.sumsub

/**
 * Result of sending the accepted terms; false covers both a refused request and a network failure.
 */
interface TermsAcceptedCallback {
    fun onTermsAccepted(success: Boolean)
}
