/*
 * Names the two KYC levels as kept enum constants.
 */
package io.privanor.components.utils

import androidx.annotation.Keep

@Keep
enum class KYC_LEVELS {
    KYC_LEVEL_1,
    KYC_LEVEL_2
}
