/*
 * Pairs a device id with a random string; neither field accepts null.
 */
package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
data class BiometricSetupPayload(
        val deviceId: String,
        val random: String
)
