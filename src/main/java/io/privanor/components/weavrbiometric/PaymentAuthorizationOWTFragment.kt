/*
 * Shows an outgoing bank transfer for approval. newInstance packs a BankTransferResponse into the
 * arguments, onCreate unpacks it and stores its nonce in the session, and onCreateView fills in
 * the amount, type, date and both accounts before wiring the buttons. Confirm runs the base class
 * authenticateTransaction and then, unless the PIN fallback flag is set, calls
 * PrivanorPsaManager.verifyScaChallenge. Each outcome is recorded with PrivanorAnalyticsTracker,
 * and success finishes the activity. setBranding stores branding, and whichever of setBranding or
 * onCreateView runs second applies it to rootView.
 */
package io.privanor.components.weavrbiometric

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.privanor.components.R
import io.privanor.components.PrivanorResult
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.data.dto.login.BankTransferResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil

class PaymentAuthorizationOWTFragment : BaseFragment(), BrandingAppliable {

    private lateinit var bankTransferResponse: BankTransferResponse

    private var rootView: View? = null
    private var branding: OkayBrandingResponse? = null
    private var customTypeface: Typeface? = null

    companion object {
        private const val ARG_CHALLENGE_RESPONSE = "challengeResponse"
        fun newInstance(response: BankTransferResponse): PaymentAuthorizationOWTFragment {
            return PaymentAuthorizationOWTFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CHALLENGE_RESPONSE, response)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalArgumentException when the argument is absent, so construction must go
        // through newInstance.
        bankTransferResponse =
            arguments?.getParcelable(ARG_CHALLENGE_RESPONSE)
                ?: throw IllegalArgumentException("BankTransferResponse is required")

        // Unlike the login screen, a null activity does not throw: it logs an error and leaves the
        // session nonce unchanged.
        val ctx = activity?.applicationContext
        if (ctx != null) {
            val sessionUtil = SessionUtil(ctx)
            sessionUtil.setNonce(bankTransferResponse.nonce)
        } else {
            Log.e("PaymentAuthFragment", "Fragment not attached; skipping setNonce.")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_payment_authorization_owtactivity, container, false)
        rootView = view
        // populateUI reads bankTransferResponse, which relies on onCreate having run first; the
        // fragment lifecycle ensures that order.
        populateUI(view)

        // Apply branding if it was already set
        branding?.let { applyBranding(it, customTypeface) }

        return view
    }

    override fun setBranding(branding: OkayBrandingResponse, typeface: Typeface?) {
        this.branding = branding
        this.customTypeface = typeface
        if (rootView != null) {
            applyBranding(branding, typeface)
        }
    }

    override fun getTextViewIdsForBranding(): IntArray {
        return intArrayOf(
            R.id.payment_authorisation_title,
            R.id.payment_amount,
            R.id.transfer_type,
            R.id.date_time,
            R.id.account_name,
            R.id.iban_from,
            R.id.from_sort_code,
            R.id.beneficiary_name,
            R.id.iban_to,
            R.id.to_sort_code
        )
    }

    override fun getButtonSpecsForBranding(branding: OkayBrandingResponse): List<BaseFragment.ButtonSpec> {
        return listOf(
            BaseFragment.ButtonSpec(R.id.decline_button, branding.declineButtonColor, branding.declineTextColor),
            BaseFragment.ButtonSpec(R.id.confirm_button, branding.confirmButtonColor, branding.confirmTextColor)
        )
    }

    private fun populateUI(view: View) {
        val currencySymbol = getCurrencySymbol(bankTransferResponse.currency)
        // Symbol and amount are joined with no space or formatting. For example, EUR with amount
        // 25.00 shows €25.00, USD shows USD25.00, and a null currency shows only the amount.
        view.findViewById<TextView>(R.id.payment_amount).text =
            "$currencySymbol${bankTransferResponse.amount}"
        view.findViewById<TextView>(R.id.transfer_type).text = bankTransferResponse.transferType
        view.findViewById<TextView>(R.id.date_time).text = bankTransferResponse.dateTime

        // --- "From Account" (IBAN or GBP) ---
        val fromAccount = bankTransferResponse.fromAccount
        val accountNameTextView = view.findViewById<TextView>(R.id.account_name)
        val ibanFromTextView = view.findViewById<TextView>(R.id.iban_from)
        val fromSortCodeTextView = view.findViewById<TextView>(R.id.from_sort_code)

        // A null fromAccount makes both lookups null, which falls through both branches and leaves
        // the layout text in place.
        val fromIbanAccount = fromAccount?.ibanAccount
        val fromGbpAccount = fromAccount?.gbpAccount

        // IBAN takes precedence when both are present. For GBP accounts the iban_from view holds
        // the account number line instead.
        if (fromIbanAccount != null) {
            // Display IBAN account info
            accountNameTextView.text = "Account Name: ${fromIbanAccount.accountName}"
            ibanFromTextView.text = "IBAN: ${fromIbanAccount.iban}"
            fromSortCodeTextView.visibility = View.GONE // Hide sort code for IBAN accounts
        } else if (fromGbpAccount != null) {
            // Display GBP account info
            accountNameTextView.text = "Account Name: ${fromGbpAccount.accountName}"
            ibanFromTextView.text = "Account Number: ${fromGbpAccount.accountNumber}"
            // Show sort code only if it exists
            if (!fromGbpAccount.sortCode.isNullOrEmpty()) {
                fromSortCodeTextView.text = "Sort Code: ${fromGbpAccount.sortCode}"
                fromSortCodeTextView.visibility = View.VISIBLE
            } else {
                // A null or empty sort code hides the line rather than showing a bare label.
                fromSortCodeTextView.visibility = View.GONE
            }
        }
        // If both are null, the default layout text will be shown.


        // --- "To Account" (IBAN or GBP) ---
        val toAccount = bankTransferResponse.toAccount
        val beneficiaryNameTextView = view.findViewById<TextView>(R.id.beneficiary_name)
        val ibanToTextView = view.findViewById<TextView>(R.id.iban_to)
        val toSortCodeTextView = view.findViewById<TextView>(R.id.to_sort_code)

        val toIbanAccount = toAccount?.ibanAccount
        val toGbpAccount = toAccount?.gbpAccount

        // Same precedence as the sending side. If both are null, the beneficiary views and the
        // to_sort_code visibility keep their layout defaults.
        if (toIbanAccount != null) {
            ibanToTextView.text = "IBAN: ${toIbanAccount.iban}"
            beneficiaryNameTextView.text = "Beneficiary Name: ${toIbanAccount.accountName}"
            toSortCodeTextView.visibility = View.GONE // Hide sort code
        } else if (toGbpAccount != null) {
            ibanToTextView.text = "Account Number: ${toGbpAccount.accountNumber}"
            beneficiaryNameTextView.text = "Beneficiary Name: ${toGbpAccount.accountName}"
            // Show sort code only if it exists
            if (!toGbpAccount.sortCode.isNullOrEmpty()) {
                toSortCodeTextView.text = "Sort Code: ${toGbpAccount.sortCode}"
                toSortCodeTextView.visibility = View.VISIBLE
            } else {
                toSortCodeTextView.visibility = View.GONE
            }
        }

        // Confirm goes through the private authenticateTransaction below, which wraps the base
        // class version with the verification callbacks. Decline finishes the activity without any
        // verification call.
        view.findViewById<Button>(R.id.confirm_button).setOnClickListener { authenticateTransaction() }
        view.findViewById<Button>(R.id.decline_button).setOnClickListener { requireActivity().finish() }
    }

    private fun applyBranding(branding: OkayBrandingResponse, typeface: Typeface?) {
        rootView?.let {
            this.applyBrandingToView(it, branding, typeface)
        }
    }

    /**
     * Only EUR and GBP map to symbols. Any other code is shown as the raw code, and null becomes
     * an empty string: GBP gives £, CHF gives CHF.
     */
    private fun getCurrencySymbol(currencyCode: String?): String {
        return when (currencyCode) {
            "EUR" -> "€"
            "GBP" -> "£"
            else -> currencyCode ?: ""
        }
    }

    private fun authenticateTransaction() {
        authenticateTransaction({
            // A set fallback flag is cleared and verifyScaChallenge is skipped for this
            // confirmation only.
            if (PrivanorPsaManager.pinFallbackUsed) {
                PrivanorPsaManager.pinFallbackUsed = false
            } else {
                PrivanorPsaManager.verifyScaChallenge(object : PrivanorResult<Unit, ErrorResponse> {
                    override fun onSuccess(result: Unit?) {
                        println("Challenge verified successfully.")
                        // Success records the completed flow and finishes the hosting activity,
                        // ending the whole screen rather than just this fragment.
                        PrivanorAnalyticsTracker.trackChallengeFlowCompletedSuccessfully()
                        requireActivity().finish()
                    }

                    override fun onFailure(error: ErrorResponse) {
                        println("Challenge verification failed: ${error.message}")
                        // The numeric error code is turned into a string for the tracker, and the
                        // activity stays open after a failure.
                        PrivanorAnalyticsTracker.trackChallengeFlowFailed(error.message, error.code.toString(), error.body)
                    }
                })
            }
        }, {})
    }
}
