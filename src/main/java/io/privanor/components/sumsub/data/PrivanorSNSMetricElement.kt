/*
 * Enumerates the theme layout slots: screen margin, header alignments, sheet handle, indicator
 * style, button and field heights, and corner radii.
 */
package io.privanor.components.sumsub.data

/**
 * Constant names must match SNSMetricElement, since PrivanorSNSTheme converts them by name.
 */
enum class PrivanorSNSMetricElement {
    SCREEN_HORIZONTAL_MARGIN,
    SCREEN_HEADER_ALIGNMENT,
    SECTION_HEADER_ALIGNMENT,
    BOTTOM_SHEET_HANDLE_SIZE,
    ACTIVITY_INDICATOR_STYLE,
    BUTTON_HEIGHT,
    BUTTON_CORNER_RADIUS,
    FIELD_HEIGHT,
    FIELD_CORNER_RADIUS,
    CARD_CORNER_RADIUS
}
