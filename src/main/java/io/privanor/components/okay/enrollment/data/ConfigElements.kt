package io.privanor.components.okay.enrollment.data

import android.graphics.Typeface

import androidx.annotation.Keep

/**
 * Represents the configuration elements for a UI component.
 *
 * @property text The text to be displayed.
 * @property color The color of the text.
 * @property typeface The type face of the text.
 * @property backgroundColor The background color of the component.
 * @property textSize The size of the text.
 */
@Keep
class ConfigElements(
    @Keep val text: String? = null,
    @Keep val color: Int? = null,
    @Keep val typeface: Typeface? = null,
    @Keep val backgroundColor: Int? = null,
    @Keep val textSize: Float? = 16.0f
)
