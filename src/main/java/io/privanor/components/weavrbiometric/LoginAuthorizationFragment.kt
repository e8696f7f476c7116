/*
 * Shows a login confirmation screen for a LoginAuthorizationResponse passed in through
 * newInstance, and stores its nonce in the session when the fragment is created. Confirm runs the
 * base class authenticateTransaction. Unless the PIN fallback flag is set, it then calls
 * PrivanorPsaManager.loginViaBiometrics and removes this fragment on success. Decline finishes the
 * hosting activity. Branding can arrive before or after the view exists: setBranding keeps it, and
 * whichever of setBranding or onCreateView runs second applies it to rootView.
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
import io.privanor.components.utils.SessionUtil

class LoginAuthorizationFragment : BaseFragment(), BrandingAppliable {

    /**
     * Set in onCreate from the fragment arguments; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginAuthorizationResponse: LoginAuthorizationResponse

    private var rootView: View? = null
    /**
     * Kept so that branding set before onCreateView can still be applied once the view exists;
     * rootView stays null until then.
     */
    private var branding: OkayBrandingResponse? = null
    private var customTypeface: Typeface? = null

    private fun applyBrandingInternally(branding: OkayBrandingResponse, typeface: Typeface?) {
        rootView?.let {
            applyBrandingToView(it, branding, typeface)
        }
    }

    companion object {
        private const val ARG_CHALLENGE_RESPONSE = "challengeResponse"
        fun newInstance(response: LoginAuthorizationResponse): LoginAuthorizationFragment {
            return LoginAuthorizationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CHALLENGE_RESPONSE, response)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument throws IllegalArgumentException, so the fragment must be built with
        // newInstance. Arguments survive recreation, so the nonce is stored again each time
        // onCreate runs.
        loginAuthorizationResponse =
            arguments?.getParcelable(ARG_CHALLENGE_RESPONSE)
                ?: throw IllegalArgumentException("LoginAuthorizationResponse is required")
        // loginViaBiometrics signs the nonce it reads back from the session.
        SessionUtil(requireContext()).setNonce(loginAuthorizationResponse.nonce)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_login_authorization, container, false)
        // Assigned before branding is applied below, because applyBrandingInternally does nothing
        // while rootView is null.
        rootView = view

        val decline = view.findViewById<Button>(R.id.declineButton)
        val confirm = view.findViewById<Button>(R.id.confirmButton)

        // Decline closes the whole hosting activity, while a successful login removes only this
        // fragment.
        decline.setOnClickListener { activity?.finish() }
        confirm.setOnClickListener {
            authenticateTransaction({
                // A set fallback flag is cleared and the biometric login is skipped for this
                // confirmation only; a later tap calls loginViaBiometrics unless the flag has been
                // set again.
                if (PrivanorPsaManager.pinFallbackUsed) {
                    PrivanorPsaManager.pinFallbackUsed = false
                } else {
                    PrivanorPsaManager.loginViaBiometrics(object : PrivanorResult<Unit, ErrorResponse> {
                        override fun onSuccess(result: Unit?) {
                            println("Challenge verified successfully.")
                            // Dismiss the fragment
                            parentFragmentManager.beginTransaction().remove(this@LoginAuthorizationFragment).commit()
                        }

                        // Failure only logs, and the fragment stays on screen so the user can
                        // confirm or decline again.
                        override fun onFailure(error: ErrorResponse) {
                            println("Challenge verification failed: ${error.message}")
                        }
                    })
                }
            }, {})
        }

        // Apply branding if it was already set
        branding?.let { applyBrandingInternally(it, customTypeface) }

        return view
    }

    override fun setBranding(branding: OkayBrandingResponse, typeface: Typeface?) {
        this.branding = branding
        this.customTypeface = typeface
        if (rootView != null) {
            applyBrandingInternally(branding, typeface)
        }
    }

    override fun getTextViewIdsForBranding(): IntArray {
        return intArrayOf(R.id.titleLabel, R.id.instructionLabel)
    }

    override fun getButtonSpecsForBranding(branding: OkayBrandingResponse): List<ButtonSpec> {
        return listOf(
            ButtonSpec(R.id.declineButton, branding.declineButtonColor, branding.declineTextColor),
            ButtonSpec(R.id.confirmButton, branding.confirmButtonColor, branding.confirmTextColor)
        )
    }
}
