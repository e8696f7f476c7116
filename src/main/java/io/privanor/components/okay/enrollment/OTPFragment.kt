package io.privanor.components.okay.enrollment

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import io.privanor.components.R
import io.privanor.components.PrivanorResult
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import io.privanor.components.data.dto.enrol.DeviceInfo
import io.privanor.components.data.dto.enrol.EnrolFinalResponse
import io.privanor.components.data.dto.enrol.EnrolmentResponse
import io.privanor.components.data.dto.enrol.InhouseBiometricEnrolmentVerifyPayload
import io.privanor.components.databinding.LayoutPsaOtpVerifyBinding
import io.privanor.components.okay.PrivanorPSAListener
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.okay.data.repo.RetrofitPrivanorPSARepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil
import io.privanor.components.weavrbiometric.PrivanorPsaManager

class OTPFragment() :
    Fragment() {

    var privanorPSAListener: PrivanorPSAListener? = null
    private var snackbarHelper: SnackbarHelper? = SnackbarHelperImp()
    lateinit var token: String
    private var brandingResponse: OkayBrandingResponse? = null
    private var typeface: Typeface? = null
    private var maskedMobileNumber: String? = null
    var onPositiveBtnClick: (() -> Unit)? = null
    var onNegativeBtnClick: (() -> Unit)? = null
    var errorListener: ((ErrorResponse) -> Unit)? = null
    private var timer: CountDownTimer? = null
    private lateinit var binding: LayoutPsaOtpVerifyBinding

    /**
     * The framework re-creates fragments through the empty constructor, so these values are only
     * present when the fragment was built with this one. token, read by every request, is kept
     * in the saved state too.
     */
    constructor(
        token: String,
        brandingResponse: OkayBrandingResponse,
        typeface: Typeface?,
        maskedMobileNumber: String,
        onPositiveBtnClick: (() -> Unit)? = null,
        onNegativeBtnClick: (() -> Unit)? = null,
        errorListener: ((ErrorResponse) -> Unit)? = null
    ) : this() {
        this.token = token
        this.brandingResponse = brandingResponse
        this.typeface = typeface
        this.maskedMobileNumber = maskedMobileNumber
        this.onPositiveBtnClick = onPositiveBtnClick
        this.onNegativeBtnClick = onNegativeBtnClick
        this.errorListener = errorListener
    }

    // Restarts enrolment so that a new OTP is sent and a fresh nonce is stored
    private fun handleInHouseBiometricRetry(ctx: android.content.Context) {
        PrivanorPsaManager.privanorPSARepo.startEnrolment(
            SessionUtil(ctx).uiKey, token,
            SessionUtil(ctx.applicationContext).playIntegrityToken,
            DeviceInfo.info(), object :
                PrivanorResult<EnrolmentResponse?, ErrorResponse> {
                override fun onSuccess(result: EnrolmentResponse?) {
                    // A null response keeps the nonce from the previous enrolment start, which is
                    // then signed on the next confirm.
                    result?.let {
                        SessionUtil(ctx).nonce = result.nonce
                    }
                }

                override fun onFailure(error: ErrorResponse) {
                    Log.e(TAG, "startEnrolment onFailure: ${error.message}")
                    // This error keeps its code and body but reaches the listener with the message
                    // "Service Unavailable"; every other error is passed on unchanged.
                    if (error.message == "PROGRAMME_NOT_FOUND") {
                        errorListener?.invoke(ErrorResponse(error.code, error.body, "Service Unavailable"))
                    } else {
                        errorListener?.invoke(error)
                    }
                }
            })
    }

    // Requests a new OTP through the standard OTP flow
    private fun handleStandardOtpRetry(ctx: android.content.Context) {
        RetrofitPrivanorPSARepo(SessionUtil(ctx)).issueOTP(token, object : PrivanorResult<OtpIssueResponse, ErrorResponse> {
            override fun onSuccess(result: OtpIssueResponse?) {
            }

            override fun onFailure(error: ErrorResponse) {
                Log.e(TAG, "issueOTP onFailure: ${error.message}")
                if (error.message == "PROGRAMME_NOT_FOUND") {
                    errorListener?.invoke(ErrorResponse(error.code, error.body, "Service Unavailable"))
                } else {
                    errorListener?.invoke(error)
                }
            }
        })
    }

    // Finalizes in-house biometric enrolment with the entered OTP
    private fun handleInHouseBiometricYesClick(ctx: android.content.Context, otpText: String) {
        val nonce = SessionUtil(ctx).nonce
        RetrofitPrivanorPSARepo(SessionUtil(ctx)).enrolFinalize(
            InhouseBiometricEnrolmentVerifyPayload(
                otpText.toInt(), PrivanorPsaManager.rsaKeyManager.publicKey(PrivanorPsaManager.ENROLMENT_KEY_ALIAS).base64,
                signToBase64WithEnrolmentKey(nonce), SessionUtil(ctx).inHouseFingerprint
            ),
            token,
            "SMS_OTP",
            object :
                PrivanorResult<EnrolFinalResponse, ErrorResponse> {
                override fun onSuccess(result: EnrolFinalResponse?) {
                    binding.btnYes.revertAnimation()
                    // A null result skips storing the enrolment key and popping the back stack,
                    // but onPositiveBtnClick below still runs.
                    result?.let {
                        SessionUtil(ctx).enrolmentKey = result.enrolmentKey
                        // isPSAEnrolled answers from this flag.
                        SessionUtil(ctx).setIsReadyForEnrolment(true)
                        privanorPSAListener?.onSuccess("Successfully enrolled")
                        PrivanorAnalyticsTracker.trackCompletedEnrolment()
                        PrivanorAnalyticsTracker.trackOtpChallengePassed()
                        parentFragmentManager.popBackStack()
                    }
                    onPositiveBtnClick?.invoke()
                }

                override fun onFailure(error: ErrorResponse) {
                    binding.btnYes.revertAnimation()
                    PrivanorAnalyticsTracker.trackFailedEnrolment()
                    snackbarHelper?.createErrorSnack(binding.parent, error.message)
                }
            })
    }

    // Verifies the entered OTP through the standard OTP flow
    private fun handleStandardOtpYesClick(ctx: android.content.Context, otpText: String) {
        RetrofitPrivanorPSARepo(SessionUtil(ctx)).verifyOTP(token, otpText, object :
            PrivanorResult<String, ErrorResponse> {
            override fun onSuccess(result: String?) {
                binding.btnYes.revertAnimation()
                privanorPSAListener?.onSuccess("Successfully enrolled")
                onPositiveBtnClick?.invoke()
            }

            override fun onFailure(error: ErrorResponse) {
                binding.btnYes.revertAnimation()
                snackbarHelper?.createErrorSnack(binding.parent, error.message)
            }
        })
    }

    // Applies the branding colors and typeface to the views
    private fun updateUIAsPerResponse(response: OkayBrandingResponse?, typeface: Typeface?) {
        response?.let {
            it.textColor?.let { textColor ->
                val fixedTextColor = EnrollmentUtil.fixColorLength(textColor)
                binding.mainTxt.setTextColor(Color.parseColor(fixedTextColor))
                binding.txtSubText.setTextColor(Color.parseColor(fixedTextColor))
                binding.txtTitle.setTextColor(Color.parseColor(fixedTextColor))
            }
            it.declineTextColor?.let { declineTextColor ->
                binding.btnNo.setTextColor(Color.parseColor(EnrollmentUtil.fixColorLength(declineTextColor)))
            }
            // Button text size is set only when branding is present; each color is applied only
            // when its field is non-null.
            binding.btnNo.textSize = 16F
            it.declineButtonColor?.let { declineButtonColor ->
                binding.btnNo.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor(EnrollmentUtil.fixColorLength(declineButtonColor)))
            }
            it.confirmTextColor?.let { confirmTextColor ->
                binding.btnYes.setTextColor(Color.parseColor(EnrollmentUtil.fixColorLength(confirmTextColor)))
            }
            binding.btnYes.textSize = 16F
            it.confirmButtonColor?.let { confirmButtonColor ->
                binding.btnYes.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor(EnrollmentUtil.fixColorLength(confirmButtonColor)))
            }
            it.backgroundColor?.let { backgroundColor ->
                binding.parent.setBackgroundColor(Color.parseColor(EnrollmentUtil.fixColorLength(backgroundColor)))
            }
            // The typeface is applied only inside the branding block, so a null branding response
            // also leaves the default font.
            typeface?.let { tf ->
                binding.mainTxt.typeface = tf
                binding.txtSubText.typeface = tf
                binding.txtTitle.typeface = tf
                binding.btnNo.typeface = tf
                binding.btnYes.typeface = tf
            }
        }
    }

    fun setSnackbarHelper(snackbarHelper: SnackbarHelper) {
        this.snackbarHelper = snackbarHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString(KEY_TOKEN)?.let { token = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::token.isInitialized) outState.putString(KEY_TOKEN, token)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = LayoutPsaOtpVerifyBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Retry starts disabled, because a code was sent before this view was shown.
        startTimer()
        binding.mainTxt.text =
            resources.getText(R.string.a_code_has_been_sent_to_your_registered_mobile_number)
                .toString() + "  " + maskedMobileNumber
        binding.retry.setOnClickListener {
            snackbarHelper?.createInfoSnack(binding.parent)
            context?.let { ctx ->
                handleInHouseBiometricRetry(ctx)
            }
            // The countdown restarts as soon as retry is tapped, whether or not the new code
            // request succeeds.
            startTimer()
        }
        binding.btnYes.setOnClickListener {
            val otpText = binding.secureOTPField.rawText
            // Exactly six characters are required before toInt is called; shorter input only shows
            // a toast and never starts the button animation.
            if (otpText.length != 6) {
                Toast.makeText(view.context, "Please insert full OTP!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Both the success and failure callbacks revert this animation, so the button never
            // stays in its loading state after a response.
            binding.btnYes.startAnimation()
            context?.let { ctx ->
                handleInHouseBiometricYesClick(ctx, otpText)
            }
        }
        binding.btnNo.setOnClickListener {
            PrivanorAnalyticsTracker.trackOtpChallengeCancelled()
            onNegativeBtnClick?.invoke()
        }
        updateUIAsPerResponse(brandingResponse, typeface)
    }

    @VisibleForTesting
    internal fun startTimer() {
        binding.retry.isEnabled = false
        binding.retry.setTextColor(Color.GRAY)
        // Cancelling first keeps one countdown at a time, so an earlier timer cannot re-enable
        // retry ahead of the new one.
        timer?.cancel()
        // Retry stays disabled for 60 seconds (60000 ms); the 1000 ms ticks do nothing.
        timer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // The views stay gray and disabled until this runs, then turn blue and can be
                // tapped again.
                binding.retry.visibility = View.VISIBLE
                binding.retry.setTextColor(Color.BLUE)
                binding.retry.isEnabled = true
            }
        }
        timer?.start()
    }

    override fun onDestroyView() {
        // The countdown touches the binding, so it ends with the view; a new view starts its own.
        timer?.cancel()
        super.onDestroyView()
    }

}

private const val TAG = "OTPFragment"
private const val KEY_TOKEN = "token"

/**
 * Signs the given nonce with the enrolment key and returns the signature as a Base64-encoded string.
 *
 * This function takes a nonce as a string input and signs it using the RSA algorithm with the enrolment key.
 * The signature is then encoded as a Base64 string and any newline characters are removed.
 *
 * @param nonce The nonce to be signed.
 * @return The Base64-encoded signature of the nonce, or an empty string if the nonce is null or empty.
 */
internal fun signToBase64WithEnrolmentKey(nonce: String?): String {
    // A null or empty nonce returns "" and never reads the key. Callers must treat that result as
    // "no signature", not as a valid encoding.
    return if (nonce.isNullOrEmpty()) {
        ""
    } else {
        val signature = signWithEnrolmentKey(nonce)
        // Base64.DEFAULT wraps its output with line breaks. Removing them gives one unbroken line,
        // so the value can go into a JSON field or header.
        Base64.encodeToString(signature, Base64.DEFAULT).replace("\n", "")
    }
}

/**
 * Signs the given nonce using the RSA key pair and returns the signature.
 *
 * This function retrieves the RSA key pair under ENROLMENT_KEY_ALIAS from the PrivanorPsaManager's
 * rsaKeyManager and uses it to sign the given nonce using the SHA256withRSA algorithm.
 *
 * @param nonce The nonce to be signed.
 * @return The signature of the nonce as a byte array.
 */
private fun signWithEnrolmentKey(nonce: String): ByteArray {
    // The nonce is encoded with Kotlin's default toByteArray charset, UTF-8. The verifier must
    // hash the same bytes.
    return PrivanorPsaManager.rsaKeyManager.keyPair(PrivanorPsaManager.ENROLMENT_KEY_ALIAS).sign(nonce.toByteArray(), SignatureAlgorithm.SHA256withRSA)
}
