/*
 * Adapts Privanor color, font and metric maps to the SNS theme interface so the SNS SDK can read
 * them. Each getter walks its constructor map and builds a new map on every call. Keys are
 * translated, colors and fonts are wrapped in SNS types, and metric values pass through unchanged.
 */
package io.privanor.components.sumsub.data

import com.sumsub.sns.core.theme.SNSColorElement
import com.sumsub.sns.core.theme.SNSMetricElement
import com.sumsub.sns.core.theme.SNSTheme
import com.sumsub.sns.core.theme.SNSThemeColor
import com.sumsub.sns.core.theme.SNSThemeFont
import com.sumsub.sns.core.theme.SNSTypographyElement

/**
 * Keys are converted by constant name, so each Privanor element enum must share its names with the
 * matching SNS enum.
 */
class PrivanorSNSTheme (private val colors: Map<PrivanorSNSColorElement, PrivanorSNSColor>,
                     private val fonts: Map<PrivanorSNSTypographyElement, PrivanorSNSFont>,
                     private val metrics: Map<PrivanorSNSMetricElement, Any>): SNSTheme {

    override fun getColors(): Map<SNSColorElement, SNSThemeColor> {
        return colors.map {
            // valueOf throws IllegalArgumentException when a key name has no SNS counterpart, so
            // one unmatched constant makes the whole getter fail.
            SNSColorElement.valueOf(it.key.name) to SNSThemeColor(it.value.light, it.value.dark)
        }.toMap()
    }

    override fun getFonts(): Map<SNSTypographyElement, SNSThemeFont> {
        return fonts.map {
            SNSTypographyElement.valueOf(it.key.name) to SNSThemeFont(it.value.typeface, it.value.sizeSp)
        }.toMap()
    }

    override fun getMetrics(): Map<SNSMetricElement, Any> {
        return metrics.map {
            SNSMetricElement.valueOf(it.key.name) to it.value
        }.toMap()
    }

}
