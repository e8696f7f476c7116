/*
 * Reads the payment challenge from its arguments, stores its nonce in the session for the later
 * verification, and fills the merchant, amount, card and time fields. Confirm runs BaseFragment's
 * biometric check and verification, and Decline finishes the activity. Branding may arrive before
 * or after the view exists: setBranding stores it and paints any existing view, and onCreateView
 * paints stored branding on a new one.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.privanor.components.R
import io.privanor.components.data.dto.login.PaymentAuthorizationResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.SessionUtil

/**
 * Shows a 3DS card payment for the user to confirm or decline, with the same stored-then-applied
 * branding as the other challenge screens.
 */
class AuthorizationFragment : BaseFragment(), BrandingAppliable {

    /**
     * Set in onCreate, which throws when the argument is missing, so later methods can rely on it.
     */
    private lateinit var paymentAuthorizationResponse: PaymentAuthorizationResponse

    private var rootView: View? = null
    private var branding: OkayBrandingResponse? = null
    private var customTypeface: Typeface? = null

    companion object {
        private const val ARG_CHALLENGE_RESPONSE = "challengeResponse"
        fun newInstance(response: PaymentAuthorizationResponse): AuthorizationFragment {
            return AuthorizationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CHALLENGE_RESPONSE, response)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs again when the fragment is recreated, storing the same nonce again.
        paymentAuthorizationResponse =
            arguments?.getParcelable(ARG_CHALLENGE_RESPONSE)
                ?: throw IllegalArgumentException("PaymentAuthorizationResponse is required")
        // verifyScaChallenge signs the nonce it reads back from the session.
        SessionUtil(requireContext()).setNonce(paymentAuthorizationResponse.nonce)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_authorization, container, false)
        // Kept so that setBranding can repaint a view created before the branding arrived.
        rootView = view

        with(paymentAuthorizationResponse) {
            view.findViewById<TextView>(R.id.merchant).text = merchant.orEmpty()
            // Missing parts collapse: amount 12.50 and currency EUR give "12.50 EUR", only EUR
            // gives "EUR", and neither gives an empty text.
            view.findViewById<TextView>(R.id.payment_amount).text = "${amount.orEmpty()} ${currency.orEmpty()}".trim()
            view.findViewById<TextView>(R.id.card_last_four).text = "Card ending ${lastFour.orEmpty()}"
            view.findViewById<TextView>(R.id.date_time).text = dateTime.orEmpty()
        }

        view.findViewById<Button>(R.id.confirm_button).setOnClickListener { confirmScaChallenge() }
        // Decline closes the host activity without verifying.
        view.findViewById<Button>(R.id.decline_button).setOnClickListener { requireActivity().finish() }

        // Covers branding that arrived before this view existed.
        branding?.let { applyBrandingToView(view, it, customTypeface) }
        return view
    }

    override fun setBranding(branding: OkayBrandingResponse, typeface: Typeface?) {
        this.branding = branding
        this.customTypeface = typeface
        rootView?.let { applyBrandingToView(it, branding, typeface) }
    }

    /**
     * The title is listed too, so it takes the branding's text colour and font, although its text
     * comes from the layout.
     */
    override fun getTextViewIdsForBranding(): IntArray =
        intArrayOf(R.id.payment_authorisation_title, R.id.merchant, R.id.payment_amount, R.id.card_last_four, R.id.date_time)

    /**
     * Decline and confirm each take their own background and label colours from the branding.
     */
    override fun getButtonSpecsForBranding(branding: OkayBrandingResponse): List<ButtonSpec> = listOf(
        ButtonSpec(R.id.decline_button, branding.declineButtonColor, branding.declineTextColor),
        ButtonSpec(R.id.confirm_button, branding.confirmButtonColor, branding.confirmTextColor)
    )
}
