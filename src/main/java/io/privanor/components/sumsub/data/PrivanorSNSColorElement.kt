/*
 * Enumerates the theme colour slots: common, neutral and critical backgrounds, content weights and
 * links, primary and secondary button colours, and field background.
 */
package io.privanor.components.sumsub.data

/**
 * Constant names must match SNSColorElement, since PrivanorSNSTheme converts them by name.
 */
enum class PrivanorSNSColorElement {
    BACKGROUND_COMMON,
    BACKGROUND_NEUTRAL,
    BACKGROUND_CRITICAL,
    CONTENT_STRONG,
    CONTENT_NEUTRAL,
    CONTENT_WEAK,
    CONTENT_LINK,
    PRIMARY_BUTTON_BACKGROUND,
    PRIMARY_BUTTON_CONTENT,
    SECONDARY_BUTTON_BACKGROUND,
    SECONDARY_BUTTON_CONTENT,
    FIELD_BACKGROUND
}
