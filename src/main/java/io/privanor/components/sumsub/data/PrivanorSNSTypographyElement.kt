package io.privanor.components.sumsub.data

/**
 * Constant names must match SNSTypographyElement, since PrivanorSNSTheme converts them by name.
 */
enum class PrivanorSNSTypographyElement {
    BODY,
    CAPTION,
    HEADLINE1,
    HEADLINE2,
    SUBTITLE1,
    SUBTITLE2
}
