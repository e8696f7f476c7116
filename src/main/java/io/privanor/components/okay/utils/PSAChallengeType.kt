package io.privanor.components.okay.utils

import androidx.annotation.Keep

/**
 * Kinds of transaction challenge a push can name, one per challenge handler. The constant names
 * are the values the push data carries, since getPSAChallengeType looks them up with valueOf.
 */
@Keep
enum class PSAChallengeType {
    /**
     * An outgoing transfer, handled by PaymentInitiationHandler.
     */
    PAYMENT_INITIATION,

    /**
     * A 3DS card payment, handled by ThreeDSInitiationHandler.
     */
    THREEDS_INITIATION
}
