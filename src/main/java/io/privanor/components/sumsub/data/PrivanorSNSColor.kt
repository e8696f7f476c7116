package io.privanor.components.sumsub.data

import androidx.annotation.ColorInt

/**
 * A colour for the SNS theme in light and dark mode, as ARGB ints.
 */
data class PrivanorSNSColor(
    @ColorInt val light: Int,
    @ColorInt val dark: Int
)
