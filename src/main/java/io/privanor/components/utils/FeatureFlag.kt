/*
 * Holds a single toggle for Privanor PSA use, off by default, read and set through kept accessors.
 */
package io.privanor.components.utils

import androidx.annotation.Keep

@Keep
class FeatureFlag {

    @Keep
    private var usePrivanorPSA: Boolean = false

    @Keep
    fun isUsePrivanorPSAEnabled(): Boolean {
        return usePrivanorPSA
    }

    @Keep
    fun setUsePrivanorPSAEnabled(enabled: Boolean) {
        usePrivanorPSA = enabled
    }

}
