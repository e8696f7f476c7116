/*
 * Reads the beneficiary challenge from its arguments, stores its nonce for the verification step,
 * and shows the operation, count and time. Confirm and Decline work through BaseFragment as on the
 * payment screen. Branding is kept and applied whichever comes first, the view or setBranding.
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
import io.privanor.components.data.dto.login.ConfirmBeneficiaryResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.SessionUtil

/**
 * Shows a beneficiary change (the operation, e.g. CREATE, and how many beneficiaries it touches)
 * for the user to confirm or decline, branded like the other challenge screens.
 */
class BeneficiaryManagementFragment : BaseFragment(), BrandingAppliable {

    /**
     * Set in onCreate, which throws when the argument is missing.
     */
    private lateinit var confirmBeneficiaryResponse: ConfirmBeneficiaryResponse

    private var rootView: View? = null
    private var branding: OkayBrandingResponse? = null
    private var customTypeface: Typeface? = null

    companion object {
        private const val ARG_CHALLENGE_RESPONSE = "challengeResponse"
        fun newInstance(response: ConfirmBeneficiaryResponse): BeneficiaryManagementFragment {
            return BeneficiaryManagementFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CHALLENGE_RESPONSE, response)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the same argument is read back and the same nonce is stored again.
        confirmBeneficiaryResponse =
            arguments?.getParcelable(ARG_CHALLENGE_RESPONSE)
                ?: throw IllegalArgumentException("ConfirmBeneficiaryResponse is required")
        // verifyScaChallenge signs the nonce it reads back from the session.
        SessionUtil(requireContext()).setNonce(confirmBeneficiaryResponse.nonce)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_beneficiary_management, container, false)
        // Kept so that setBranding can repaint a view that already exists.
        rootView = view

        // Values go into fixed labels: operation CREATE and a count of 2 show "Operation: CREATE"
        // and "Beneficiaries: 2".
        view.findViewById<TextView>(R.id.beneficiary_operation).text = "Operation: ${confirmBeneficiaryResponse.operation}"
        view.findViewById<TextView>(R.id.beneficiary_count).text = "Beneficiaries: ${confirmBeneficiaryResponse.beneficiaryCount}"
        view.findViewById<TextView>(R.id.date_time).text = confirmBeneficiaryResponse.dateTime

        view.findViewById<Button>(R.id.confirm_button).setOnClickListener { confirmScaChallenge() }
        // Decline closes the host activity without verifying.
        view.findViewById<Button>(R.id.decline_button).setOnClickListener { requireActivity().finish() }

        // Applies branding stored by an earlier setBranding call.
        branding?.let { applyBrandingToView(view, it, customTypeface) }
        return view
    }

    override fun setBranding(branding: OkayBrandingResponse, typeface: Typeface?) {
        this.branding = branding
        this.customTypeface = typeface
        // Before onCreateView runs, rootView is null, so the branding waits for the view.
        rootView?.let { applyBrandingToView(it, branding, typeface) }
    }

    /**
     * Includes the title, which keeps its layout text but takes the branding colour and font.
     */
    override fun getTextViewIdsForBranding(): IntArray =
        intArrayOf(R.id.beneficiary_title, R.id.beneficiary_operation, R.id.beneficiary_count, R.id.date_time)

    /**
     * Each button gets its own pair of colours from the branding.
     */
    override fun getButtonSpecsForBranding(branding: OkayBrandingResponse): List<ButtonSpec> = listOf(
        ButtonSpec(R.id.decline_button, branding.declineButtonColor, branding.declineTextColor),
        ButtonSpec(R.id.confirm_button, branding.confirmButtonColor, branding.confirmTextColor)
    )
}
