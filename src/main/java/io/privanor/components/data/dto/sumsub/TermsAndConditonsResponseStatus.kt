/*
 * Holds an optional accepted flag for terms and conditions; null means unset.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class TermsAndConditonsResponseStatus (
        val accepted:Boolean? = null
    )
