/*
 * Numeric codes of the text_type attribute, matched against TypedValue data to pick a display
 * kind.
 */
package io.privanor.components

internal enum class SecureTextViewType(internal var value: Int) {
    CardPin(0),
    CardNumber(1),
    CVV(2)
}
