/*
 * Lists the two environments, each carrying its base URL in value.
 */
package io.privanor.components.utils

import androidx.annotation.Keep

@Keep
enum class ENV(internal var value: String) {
    PRODUCTION("https://live.platform.example"),
    SANDBOX("https://test.platform.example");
}
