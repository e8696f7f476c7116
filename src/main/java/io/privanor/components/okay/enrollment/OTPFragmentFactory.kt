package io.privanor.components.okay.enrollment

import android.graphics.Typeface

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.ErrorResponse

/**
 * A custom implementation of [FragmentFactory] that creates instances of [OTPFragment]
 *
 * @property token The authorization token
 * @property brandingResponse The branding response
 * @property typeface The typeface
 * @property maskedMobileNumber The masked mobile number
 * @property onPositiveBtnClick The click listener for the primary button
 * @property onNegativeBtnClick The click listener for the secondary button
 * @property errorListener The error listener
 */
class OTPFragmentFactory(
    private val token: String,
    private val brandingResponse: OkayBrandingResponse,
    private val typeface: Typeface?,
    private val maskedMobileNumber: String,
    private val onPositiveBtnClick: (() -> Unit)? = null,
    private val onNegativeBtnClick: (() -> Unit)? = null,
    private val errorListener: ((ErrorResponse) -> Unit)? = null
) : FragmentFactory() {

    /**
     * Creates an instance of [OTPFragment] with the provided parameters
     *
     * @param classLoader The class loader to use
     * @param className The name of the class to instantiate
     * @return The created [Fragment] instance
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        // Every fragment this factory creates is an OTPFragment, because classLoader and className
        // are never read. It should only be set on a FragmentManager that hosts this one fragment
        // type. The same listeners and token also go into any fragment the manager recreates.
        return OTPFragment(
            token,
            brandingResponse,
            typeface,
            maskedMobileNumber,
            onPositiveBtnClick,
            onNegativeBtnClick,
            errorListener
        )
    }

}
