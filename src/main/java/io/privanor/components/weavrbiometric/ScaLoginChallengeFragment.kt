/*
 * Shows an SCA login challenge: decline closes the host activity, and confirm runs
 * authenticateTransaction and then asks PrivanorPsaManager to verify the challenge, unless the PIN
 * fallback flag was set. The LoginAuthorizationResponse must arrive through the arguments bundle
 * that newInstance writes, because onCreate reads it and throws without it. Branding can arrive
 * before or after the view exists. setBranding stores it and applies it at once if a view is
 * present; otherwise onCreateView applies the stored value. The two getters name the labels and
 * buttons that branding styles.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.privanor.components.R
import io.privanor.components.PrivanorResult
import io.privanor.components.data.dto.login.LoginAuthorizationResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.ErrorResponse

class ScaLoginChallengeFragment : BaseFragment(), BrandingAppliable {

    /**
     * Last value passed to setBranding, kept so onCreateView can apply it once the view exists.
     */
    private var branding: OkayBrandingResponse? = null
    /**
     * Set in onCreateView; while it is null, applyBrandingInternally does nothing.
     */
    private var rootView: View? = null
    private var customTypeface: Typeface? = null

    /**
     * Assigned in onCreate from the arguments bundle written by newInstance.
     */
    private lateinit var loginAuthorizationResponse: LoginAuthorizationResponse

    /**
     * Shared by setBranding and onCreateView so both paths style the view the same way.
     */
    private fun applyBrandingInternally(branding: OkayBrandingResponse, typeface: Typeface?) {
        val view = rootView ?: return  // view not ready yet, will be applied in onCreateView
        applyBrandingToView(view, branding, typeface)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // getParcelable yields null if the fragment was built without newInstance, and the elvis
        // then throws.
        loginAuthorizationResponse = arguments?.getParcelable(ARG_CHALLENGE_RESPONSE)
            ?: throw IllegalArgumentException("LoginAuthorizationResponse is required")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_login_authorization, container, false)
        // Stored before the branding step below so applyBrandingInternally finds a view.
        rootView = view

        val declineButton: Button = view.findViewById(R.id.declineButton)
        val confirmButton: Button = view.findViewById(R.id.confirmButton)

        declineButton.setOnClickListener {
            // Declining finishes the whole host activity, not just this fragment.
            activity?.finish()
        }

        confirmButton.setOnClickListener {
            authenticateTransaction(
                onSuccess = {
                    /**
                     * If the PIN fallback was used, reset the flag and skip the verifyScaChallenge flow
                     */
                    if (PrivanorPsaManager.pinFallbackUsed) {
                        // Clearing the flag here means the next confirm goes through verification
                        // again.
                        PrivanorPsaManager.pinFallbackUsed = false
                        return@authenticateTransaction
                    }

                    PrivanorPsaManager.verifyScaChallenge(object : PrivanorResult<Unit, ErrorResponse> {
                        override fun onSuccess(result: Unit?) {
                            println("Challenge verified successfully.")
                            // The activity closes only on verified success; on failure it stays
                            // open with both buttons active.
                            activity?.finish()
                        }
                        override fun onFailure(error: ErrorResponse) {
                            println("Challenge verification failed: ${error.message}")
                        }
                    })
                },
                onFailure = {
                }
            )
        }

        // Covers branding set before the view existed, which setBranding could not apply then.
        this.branding?.let { branding ->
            applyBrandingInternally(branding, customTypeface)
        }

        return view
    }

    /**
     * Callable at any point in the lifecycle; the values are kept either way.
     */
    override fun setBranding(branding: OkayBrandingResponse, typeface: Typeface?) {
        this.branding = branding
        this.customTypeface = typeface
        if (rootView != null) {
            applyBrandingInternally(branding, typeface)
        }
    }

    /**
     * Only the title and instruction labels receive text styling.
     */
    override fun getTextViewIdsForBranding(): IntArray = intArrayOf(R.id.titleLabel, R.id.instructionLabel)

    /**
     * Pairs each button id with its background and text colours, e.g. declineButton with
     * declineButtonColor and declineTextColor.
     */
    override fun getButtonSpecsForBranding(branding: OkayBrandingResponse): List<ButtonSpec> = listOf(
        ButtonSpec(R.id.declineButton, branding.declineButtonColor, branding.declineTextColor),
        ButtonSpec(R.id.confirmButton, branding.confirmButtonColor, branding.confirmTextColor)
    )


    companion object {
        private const val ARG_CHALLENGE_RESPONSE = "challengeResponse"

        // Put the response into the arguments bundle, because onCreate throws without it;
        // arguments also survive fragment recreation.
        fun newInstance(response: LoginAuthorizationResponse): ScaLoginChallengeFragment {
            return ScaLoginChallengeFragment().apply {
                arguments = Bundle().apply { putParcelable(ARG_CHALLENGE_RESPONSE, response) }
            }
        }
    }
}
