/*
 * Optional text styling values; each field defaults to null except textSize, which defaults to
 * 16f.
 */
package io.privanor.components.okay

import android.graphics.Typeface

import androidx.annotation.Keep

@Keep
class ConfigElements(
    @Keep val text: String? = null,
    @Keep val color: Int? = null,
    @Keep val typeface: Typeface? = null,
    @Keep val backgroundColor: Int? = null,
    @Keep val textSize: Float? = 16f
)
