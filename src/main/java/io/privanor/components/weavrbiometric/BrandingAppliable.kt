/*
 * Lets a screen receive branding at any time; the implementations here store it and repaint their
 * view if it exists.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Typeface
import io.privanor.components.okay.data.model.OkayBrandingResponse

/**
 * A screen HostActivity hands the programme's branding to once it is fetched, with the branding
 * font when one could be downloaded.
 */
interface BrandingAppliable {
    fun setBranding(branding: OkayBrandingResponse, typeface: Typeface?)
}
