/*
 * Each instance builds one PageTheme at construction, reading the app label once through the
 * package manager.
 */
package io.privanor.components.okay.utils

import android.content.Context
import io.privanor.components.theming.PageTheme

/**
 * The page theme a PSA challenge starts with when the push brings none: the app's own label as
 * the tenant name and no logo.
 */
class BaseTheme(context: Context) {
    val DEFAULT_PAGE_THEME: PageTheme = PageTheme().apply {
        tenantName = context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
