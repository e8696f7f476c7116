/*
 * Holds an optional tenant name and logo path, both null until set; @Keep stops shrinking from
 * removing it.
 */
package io.privanor.components.theming

import androidx.annotation.Keep

@Keep
class PageTheme {
    var tenantName: String? = null
    var tenantLogoPath: String? = null
}
