package io.privanor.components.sumsub.data

import android.graphics.Typeface

/**
 * A font for the SNS theme: the typeface and its size in sp.
 */
data class PrivanorSNSFont(
    val typeface: Typeface,
    val sizeSp: Int
)
