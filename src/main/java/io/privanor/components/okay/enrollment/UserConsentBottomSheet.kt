/*
 * Runs an enrolment flow inside a bottom sheet dialog fragment: it loads branding, optionally
 * downloads a font, shows consent, starts enrolment with values from the session store, requests
 * an SMS OTP challenge, and then shows the OTP screen. Each network and font callback first checks
 * isAdded, and a detached fragment only hides the spinner. The spinner, two one-way flags and a
 * lazily created font handler are shared by all of these steps. onViewCreated must assign
 * progressBar before the setup and fetch steps run, because every later path uses it.
 */
package io.privanor.components.okay.enrollment

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.ArrayRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.privanor.components.R
import io.privanor.components.PrivanorResult
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.data.dto.enrol.DeviceInfo
import io.privanor.components.data.dto.enrol.EnrolmentResponse
import io.privanor.components.okay.PrivanorPSAListener
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.okay.data.repo.RetrofitPrivanorPSARepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil
import io.privanor.components.weavrbiometric.PrivanorPsaManager

import kotlin.math.roundToInt

/**
 * Bottom sheet that fetches branding, shows the consent screen, then the OTP screen, swapping each
 * into R.id.frame_container. The caller's onPositiveBtnClick fires only after the OTP screen
 * succeeds, never from consent. Failures go to errorListener and mostly hide rather than dismiss
 * the sheet. The framework re-creates it through the empty constructor after a rotation or process
 * death: token and certificates come back from the saved state, and the consent screen is fetched
 * anew.
 */
class UserConsentBottomSheet(
    token: String = "",
    @ArrayRes certificates: Int = 0,
    var onPositiveBtnClick: ((Dialog?) -> Unit)? = null,
    var onNegativeBtnClick: (() -> Unit)? = null,
    val errorListener: ((ErrorResponse?) -> Unit)? = null
) : BottomSheetDialogFragment() {

    /**
     * Created on first use by getHandlerThreadHandler for font requests. onDestroyView quits its
     * looper and clears the field, so a later view starts a new thread.
     */
    private var mHandler: Handler? = null
    /**
     * Starts from the constructor argument and is replaced in onCreate from saved state. It is
     * sent with the branding, enrolment, OTP challenge and OTP issue calls, and is passed to
     * OTPFragment.
     */
    var token: String = token
        private set
    /**
     * Array resource id handed to FontRequest as the provider certificate set. It is 0 when the
     * empty constructor is used and nothing was restored.
     */
    @ArrayRes var certificates: Int = certificates
        private set
    /**
     * Assigned in onViewCreated. Any access before that throws
     * UninitializedPropertyAccessException, so no flow step may run before the view exists.
     */
    lateinit var progressBar: ProgressBar
    /**
     * Copied into OTPFragment only when that fragment is built. Setting it later does not reach an
     * OTP screen that is already showing.
     */
    var privanorPSAListener: PrivanorPSAListener? = null
    /**
     * Read only by handleStandardFlow, where it chooses between issuing an OTP and calling
     * onPositiveBtnClick straight away.
     */
    private var enableSMSOTP: Boolean = false

    /**
     * Set to true on the first successful OTP challenge or OTP issue, so a repeated consent tap
     * cannot stack a second OTP fragment. It is not saved, so a recreated sheet starts at false.
     */
    private var isOtpFlowActive: Boolean = false
    /**
     * Set once the caller's positive callback has fired. After that, showOTPFragment returns early
     * and a repeated OTP success only dismisses the sheet.
     */
    private var isEnrollmentComplete: Boolean = false




    /**
     * The as? cast yields null when no dialog exists yet or when the dialog has another type.
     * Every hide and dismiss goes through this with ?., so in those cases they do nothing.
     */
    private fun getSheetDialog(): BottomSheetDialog? {
        return dialog as? BottomSheetDialog
    }

    /**
     * Called from onViewCreated before branding is fetched. A missing child view is only logged
     * and the sheet still appears. Only an exception triggers handleSetupFailure.
     */
    private fun setupBottomSheet(rootView: View) {
        val sheetDialog = getSheetDialog()
        if (sheetDialog == null) {
            Log.e(TAG, "setupBottomSheet: BottomSheetDialog is null!")
            return
        }

        try {


            val coordView = rootView.findViewById<CoordinatorLayout>(R.id.coord_parent)
            if (coordView != null) {
                // Uses the system display height in pixels, not the window height, so the
                // coordinator is at least one full screen tall.
                coordView.minimumHeight = Resources.getSystem().displayMetrics.heightPixels
            } else {
                Log.e(TAG, "setupBottomSheet: CoordinatorLayout R.id.coord_parent not found")

            }

            val frameView = rootView.findViewById<FrameLayout>(R.id.frame_container)
            if (frameView != null) {
                // The content frame is sized to 96% of the display height. For example, a 2400 px
                // display gives 2400 × 0.96 = 2304 px.
                val bottomSheetHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.96f).roundToInt()

                val layoutParams = frameView.layoutParams
                layoutParams.height = bottomSheetHeight
                frameView.layoutParams = layoutParams
            } else {
                Log.e(TAG, "setupBottomSheet: FrameLayout R.id.frame_container not found")

            }

            // With skipCollapsed set, dragging down from expanded goes straight to hidden with no
            // collapsed peek stop. onResume is what expands the sheet.
            sheetDialog.behavior.skipCollapsed = true


        } catch (e: Exception) {
            Log.e(TAG, "setupBottomSheet: Exception configuring sheet", e)
            handleSetupFailure(e.message ?: "Exception during bottom sheet setup")
        }
    }

    /**
     * Unlike the flow failures, which hide the dialog, a setup failure dismisses it. The error is
     * reported with code -1 and a "UI Setup Failed: " prefix. An IllegalStateException from
     * dismiss is logged and not rethrown.
     */
    private fun handleSetupFailure(errorMessage: String) {
        Log.e(TAG, "handleSetupFailure: $errorMessage")
        progressBar.visibility = View.INVISIBLE
        errorListener?.invoke(ErrorResponse(-1, message = "UI Setup Failed: $errorMessage"))

        try {
            getSheetDialog()?.dismiss()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "handleSetupFailure: Error dismissing dialog", e)
        }
    }

    /**
     * Shows the spinner and builds a new repository from SessionUtil for this call. When a font
     * family is given, the spinner stays visible until the font request ends.
     */
    private fun fetchBrandingAndShowConsent(view: View) {
        val context = view.context
        if (context == null) {
            Log.e(TAG, "fetchBrandingAndShowConsent: Context is null!")
            handleBrandingFailure(ErrorResponse(-1, message = "Context is null"))
            return
        }
        progressBar.visibility = View.VISIBLE

        val repository = RetrofitPrivanorPSARepo(SessionUtil(context))
        repository.fetchBranding(token, object : PrivanorResult<OkayBrandingResponse, ErrorResponse> {
            override fun onSuccess(result: OkayBrandingResponse?) {
                // A callback can arrive after the fragment was removed. In that case it only hides
                // the spinner, so no child transaction is attempted on a detached fragment.
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }
                if (result != null) {
                    // If the branding names a font family, the consent screen waits for the
                    // download. A failed download passes null, so consent still appears with the
                    // default typeface.
                    result.fontFaceFamily?.let { fontFamilyName ->
                        requestFontDownload(fontFamilyName) { typeface ->
                            if (isAdded) {
                                showConsentFragment(context, result, typeface)
                            }
                        }
                    } ?: run {
                        progressBar.visibility = View.INVISIBLE
                        showConsentFragment(context, result, null)
                    }
                } else {
                    Log.e(TAG, "fetchBranding onSuccess: Branding response object is null.")
                    progressBar.visibility = View.INVISIBLE
                    // A successful call with no body is reported as a synthetic 404.
                    handleBrandingFailure(ErrorResponse(404, message = "Branding data not found"))
                }
            }

            override fun onFailure(error: ErrorResponse) {
                Log.e(TAG, "fetchBranding onFailure: ${error.code} - ${error.message}")
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }
                progressBar.visibility = View.INVISIBLE
                handleBrandingFailure(error)
            }
        })
    }

    /**
     * Maps the exact message "PROGRAMME_NOT_FOUND" to "Service Unavailable" and keeps the code and
     * body. Any other error is passed through unchanged. The dialog is hidden rather than
     * dismissed, so the fragment and dialog stay alive.
     */
    private fun handleBrandingFailure(error: ErrorResponse) {
        Log.e(TAG, "handleBrandingFailure: Code=${error.code}, Message=${error.message}")
        val finalError = if (error.message == "PROGRAMME_NOT_FOUND") {
            ErrorResponse(error.code, message = "Service Unavailable", body = error.body)
        } else {
            error
        }
        errorListener?.invoke(finalError)
        try {
            getSheetDialog()?.hide()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "handleBrandingFailure: Error hiding dialog", e)
        }
    }

    /**
     * Replaces whatever frame_container holds. The consent screen's negative button hides the
     * sheet before telling the caller. Its positive button starts enrolment instead of reaching
     * the caller's onPositiveBtnClick.
     */
    fun showConsentFragment(context: Context, brandingResponse: OkayBrandingResponse, typeface: Typeface?) {
        val enrollmentConsentFragment = EnrollmentConsentFragment(brandingResponse, typeface).apply {
            this.onNegativeBtnClick = {
                this@UserConsentBottomSheet.dialog?.hide()
                this@UserConsentBottomSheet.onNegativeBtnClick?.invoke()
            }

            // The consent fragment itself is passed along so later failures can show a snack on it
            // instead of closing the sheet.
            this.onPositiveBtnClick = {
                handleInHouseBiometricFlow(context, this, brandingResponse, typeface)
            }
        }

        try {
            // commit throws IllegalStateException if the fragment's state was already saved. The
            // catch below reports that case as -1, hides the spinner and hides the sheet.
            childFragmentManager.beginTransaction()
                .replace(R.id.frame_container, enrollmentConsentFragment)
                .commit()
        } catch (e: Exception) {
            Log.e(TAG, "showConsentFragment: Failed to commit fragment transaction", e)
            progressBar.visibility = View.INVISIBLE
            errorListener?.invoke(ErrorResponse(-1, e.message, "Failed to show consent screen"))
            try { getSheetDialog()?.hide() } catch (e2: IllegalStateException) { Log.e(TAG, "showConsentFragment: Error hiding dialog after fragment transaction failure", e2) }
        }
    }

    /**
     * Reads the UI key, the integrity token (through the application context) and the fingerprint
     * from the session store. Only the first two are checked for null. If either is null, the
     * spinner is hidden and a snack appears, and the sheet stays open so the user can tap again.
     */
    private fun handleInHouseBiometricFlow(
        context: Context,
        enrollmentConsentFragment: EnrollmentConsentFragment,
        brandingResponse: OkayBrandingResponse,
        typeface: Typeface?
    ) {
        progressBar.visibility = View.VISIBLE

        val uiKey = SessionUtil(context).uiKey
        val integrityToken = SessionUtil(context.applicationContext).playIntegrityToken
        val fingerprint = SessionUtil(context).inHouseFingerprint

        if (uiKey != null && integrityToken != null) {
            PrivanorAnalyticsTracker.trackStartEnrolment()
            // Uses the shared repository on PrivanorPsaManager, while branding and OTP calls each
            // build a new RetrofitPrivanorPSARepo.
            PrivanorPsaManager.privanorPSARepo.startEnrolment(
                uiKey,
                token,
                integrityToken,
                DeviceInfo.info(),
                startEnrolmentListener(context, enrollmentConsentFragment, brandingResponse, typeface, fingerprint)
            )
        } else {
            Log.e(TAG, "handleInHouseBiometricFlow: Missing required data (UIKey, IntegrityToken, or Fingerprint).")
            progressBar.visibility = View.INVISIBLE
            enrollmentConsentFragment.showErrorSnack("Internal configuration error.")
        }
    }

    /**
     * The captured branding and typeface are carried through to the OTP screen, so it shares the
     * consent screen's look.
     */
    private fun startEnrolmentListener(
        context: Context,
        enrollmentConsentFragment: EnrollmentConsentFragment,
        brandingResponse: OkayBrandingResponse,
        typeface: Typeface?,
        fingerprint: String
    ): PrivanorResult<EnrolmentResponse?, ErrorResponse> {
        return object : PrivanorResult<EnrolmentResponse?, ErrorResponse> {
            override fun onSuccess(result: EnrolmentResponse?) {
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }

                // A success with no body counts as a 500 failure and hides the sheet.
                if (result == null) {
                    Log.e(TAG, "EnrolmentResponse is null")
                    progressBar.visibility = View.INVISIBLE
                    errorListener?.invoke(ErrorResponse(500, "Enrolment start response is null", "Service Unavailable"))
                    this@UserConsentBottomSheet.getSheetDialog()?.hide()
                    return
                }

                // The nonce is written to the session before the OTP challenge request goes out.
                SessionUtil(context).nonce = result.nonce
                initiateOtpChallenge(context, fingerprint, result, brandingResponse, typeface, enrollmentConsentFragment)
            }

            override fun onFailure(error: ErrorResponse) {
                Log.e(TAG, "startEnrolment onFailure: ${error.code} - ${error.message}")
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }
                progressBar.visibility = View.INVISIBLE
                handleInHouseBiometricFailure(error, enrollmentConsentFragment)
            }
        }
    }

    /**
     * The challenge type is fixed to "SMS_OTP". The OTP success callback carries no data, so the
     * masked phone number comes from the enrolment response.
     */
    private fun initiateOtpChallenge(
        context: Context,
        fingerprint: String,
        enrolmentResponse: EnrolmentResponse,
        brandingResponse: OkayBrandingResponse,
        typeface: Typeface?,
        enrollmentConsentFragment: EnrollmentConsentFragment
    ) {
        val inHouseChallengeType = "SMS_OTP"
        val inHouseOTPRepository = RetrofitPrivanorPSARepo(SessionUtil(context))
        inHouseOTPRepository.enrolOtpChallenge(
            inHouseChallengeType,
            token,
            fingerprint,
            object : PrivanorResult<Unit, ErrorResponse> {
                override fun onSuccess(result: Unit?) {
                    if (!this@UserConsentBottomSheet.isAdded) {
                        progressBar.visibility = View.INVISIBLE
                        return
                    }

                    // Only the first success shows the OTP screen. A later one just clears the
                    // spinner.
                    if (!isOtpFlowActive) {
                        isOtpFlowActive = true
                        showOTPFragment(
                            brandingResponse,
                            typeface = typeface,
                            enrolmentResponse.maskedPhoneNumber
                        )
                    } else {
                        progressBar.visibility = View.INVISIBLE
                    }
                }

                override fun onFailure(error: ErrorResponse) {
                    Log.e(TAG, "enrolOtpChallenge onFailure: ${error.code} - ${error.message}")
                    if (!this@UserConsentBottomSheet.isAdded) {
                        progressBar.visibility = View.INVISIBLE
                        return
                    }
                    PrivanorAnalyticsTracker.trackOtpChallengeFailed()
                    progressBar.visibility = View.INVISIBLE
                    handleInHouseBiometricChallengeFailure(error)
                }
            }
        )
        // Tracked right after the request is sent, before any callback arrives, so it counts even
        // when the challenge later fails.
        PrivanorAnalyticsTracker.trackOtpChallengeDisplayed()
    }

    /**
     * The PROGRAMME_NOT_FOUND check comes first, so a 409 with that message still becomes "Service
     * Unavailable". Otherwise, a 409 while the consent fragment and this view exist shows a snack
     * and keeps the sheet open. Every other case reports the error and hides the sheet.
     */
    private fun handleInHouseBiometricFailure(error: ErrorResponse, enrollmentConsentFragment: EnrollmentConsentFragment) {
        Log.e(TAG, "handleInHouseBiometricFailure: Code=${error.code}, Message=${error.message}")
        when {
            error.message == "PROGRAMME_NOT_FOUND" -> {
                errorListener?.invoke(ErrorResponse(error.code, message = "Service Unavailable", body = error.body))
                getSheetDialog()?.hide()
            }
            error.code == 409 -> {
                // The view here is this sheet's own view, not the consent fragment's.
                if (enrollmentConsentFragment.isAdded && view != null) {
                    enrollmentConsentFragment.showErrorSnack("Mobile_Number_Not_Available")
                } else {
                    errorListener?.invoke(error)
                    getSheetDialog()?.hide()
                }
            }
            else -> {
                errorListener?.invoke(error)
                getSheetDialog()?.hide()
            }
        }
    }

    /**
     * Unlike the enrolment failure handler, there is no 409 branch here, so every challenge
     * failure reports the error and hides the sheet.
     */
    private fun handleInHouseBiometricChallengeFailure(error: ErrorResponse) {
        Log.e(TAG, "handleInHouseBiometricChallengeFailure: Code=${error.code}, Message=${error.message}")
        when {
            error.message == "PROGRAMME_NOT_FOUND" -> {
                errorListener?.invoke(ErrorResponse(error.code, message = "Service Unavailable", body = error.body))
                getSheetDialog()?.hide()
            }
            else -> {
                errorListener?.invoke(error)
                getSheetDialog()?.hide()
            }
        }
    }

    /**
     * Here the caller's onPositiveBtnClick is called with the current dialog, without the
     * isEnrollmentComplete guard used by the OTP screen.
     */
    private fun handleStandardFlow(
        context: Context,
        enrollmentConsentFragment: EnrollmentConsentFragment,
        brandingResponse: OkayBrandingResponse,
        typeface: Typeface?
    ) {
        if (enableSMSOTP) {
            issueOtpForStandardFlow(context, enrollmentConsentFragment, brandingResponse, typeface)
        } else {
            onPositiveBtnClick?.invoke(dialog)

        }
    }

    /**
     * The masked number comes from the OTP issue response, not from an enrolment response.
     */
    private fun issueOtpForStandardFlow(
        context: Context,
        enrollmentConsentFragment: EnrollmentConsentFragment,
        brandingResponse: OkayBrandingResponse,
        typeface: Typeface?
    ) {
        progressBar.visibility = View.VISIBLE

        val otpRepository = RetrofitPrivanorPSARepo(SessionUtil(context))
        otpRepository.issueOTP(token, object : PrivanorResult<OtpIssueResponse, ErrorResponse> {
            override fun onSuccess(result: OtpIssueResponse?) {
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }

                if (result == null) {
                    handleNullOtpResponse()
                } else {
                    handleValidOtpResponse(result, brandingResponse, typeface)
                }
            }

            // The spinner is hidden inside handleOtpIssueFailure.
            override fun onFailure(error: ErrorResponse) {
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }
                handleOtpIssueFailure(error, enrollmentConsentFragment)
            }
        })
    }

    /**
     * Same one-time guard as the challenge path. Only the first success builds the OTP fragment.
     */
    private fun handleValidOtpResponse(result: OtpIssueResponse, brandingResponse: OkayBrandingResponse, typeface: Typeface?) {
        if (!isOtpFlowActive) {
            isOtpFlowActive = true
            showOTPFragment(brandingResponse, typeface, result.maskedPhoneNumber)
        } else {
            progressBar.visibility = View.INVISIBLE
        }
    }

    private fun handleNullOtpResponse() {
        Log.e(TAG, "issueOTP onSuccess: OTP Issue Response is null.")
        progressBar.visibility = View.INVISIBLE
        errorListener?.invoke(ErrorResponse(500, "Response was null", "Failed to issue OTP"))
        getSheetDialog()?.hide()
    }

    /**
     * Same mapping as handleInHouseBiometricFailure, except this one hides the spinner itself.
     */
    private fun handleOtpIssueFailure(error: ErrorResponse, enrollmentConsentFragment: EnrollmentConsentFragment) {
        Log.e(TAG, "issueOTP onFailure: ${error.code} - ${error.message}")
        progressBar.visibility = View.INVISIBLE
        when {
            error.message == "PROGRAMME_NOT_FOUND" -> {
                errorListener?.invoke(ErrorResponse(error.code, message = "Service Unavailable", body = error.body))
                getSheetDialog()?.hide()
            }
            error.code == 409 -> {
                if (enrollmentConsentFragment.isAdded && view != null) {
                    enrollmentConsentFragment.showErrorSnack("Mobile_Number_Not_Available")
                } else {
                    errorListener?.invoke(error)
                    getSheetDialog()?.hide()
                }
            }
            else -> {
                errorListener?.invoke(error)
                getSheetDialog()?.hide()
            }
        }
    }

    /**
     * The spinner is hidden first, so it is cleared even when the early return below is taken.
     */
    private fun showOTPFragment(brandingResponse: OkayBrandingResponse, typeface: Typeface?, maskedNumber: String) {
        progressBar.visibility = View.INVISIBLE

        if (isEnrollmentComplete) {
            return
        }

        val otpFragment = OTPFragment(token,brandingResponse, typeface, maskedNumber).apply {
            privanorPSAListener = this@UserConsentBottomSheet.privanorPSAListener

            // The first call sets the flag, gives the caller the dialog and then dismisses. Any
            // later call only dismisses. Dismissing here ends the sheet, unlike the hide used on
            // consent and on failures.
            onPositiveBtnClick = {
                if (!isEnrollmentComplete) {
                    isEnrollmentComplete = true
                    this@UserConsentBottomSheet.onPositiveBtnClick?.invoke(this@UserConsentBottomSheet.dialog)
                    getSheetDialog()?.dismiss()
                } else {
                    getSheetDialog()?.dismiss()
                }
            }

            // This dismisses, whereas the consent screen's negative button only hides.
            onNegativeBtnClick = {
                this@UserConsentBottomSheet.onNegativeBtnClick?.invoke()
                getSheetDialog()?.dismiss()
            }

            // An OTP screen error reaches the caller's errorListener and hides the sheet rather
            // than dismissing it.
            this.errorListener = { error ->
                Log.e(TAG, "OTPFragment errorListener triggered: ${error.code} - ${error.message}")
                this@UserConsentBottomSheet.errorListener?.invoke(error)
                getSheetDialog()?.hide()
            }
        }

        try {
            childFragmentManager.beginTransaction().replace(R.id.frame_container, otpFragment).commit()
        } catch (e: Exception) {
            Log.e(TAG, "showOTPFragment: Failed to commit fragment transaction", e)
            errorListener?.invoke(ErrorResponse(-1, e.message, "Failed to show OTP screen"))
            try { getSheetDialog()?.hide() } catch (e2: IllegalStateException) { Log.e(TAG, "showOTPFragment: Error hiding dialog after fragment transaction failure", e2) }
        }
    }

    /**
     * Builds the provider query as "name=" plus the family. For example, "Roboto" becomes
     * "name=Roboto". Every failure path calls completion(null), so callers fall back to the
     * default typeface. If the fragment is no longer added, completion is not called at all.
     */
    private fun requestFontDownload(fontFamilyName: String, completion: (Typeface?) -> Unit) {
        progressBar.visibility = View.VISIBLE

        val query = "name=${fontFamilyName}"
        val request = FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            query,
            certificates
        )

        val callback = object : FontsContractCompat.FontRequestCallback() {
            override fun onTypefaceRetrieved(typeface: Typeface) {
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }
                progressBar.visibility = View.INVISIBLE
                completion(typeface)
            }

            override fun onTypefaceRequestFailed(reason: Int) {
                Log.e(TAG, "onTypefaceRequestFailed: Font download failed for '$fontFamilyName'. Reason code: $reason")
                if (!this@UserConsentBottomSheet.isAdded) {
                    progressBar.visibility = View.INVISIBLE
                    return
                }
                progressBar.visibility = View.INVISIBLE
                completion(null)
            }
        }

        try {
            val handler = getHandlerThreadHandler()
            if (handler != null) {
                // The handler from getHandlerThreadHandler is passed as the request's handler.
                // requireContext throws if the fragment is detached, and the catch below turns
                // that into completion(null).
                FontsContractCompat.requestFont(requireContext(), request, callback, handler)
            } else {
                Log.e(TAG, "requestFontDownload: Failed to get Handler for font request.")
                progressBar.visibility = View.INVISIBLE
                completion(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "requestFontDownload: Exception initiating font request", e)
            progressBar.visibility = View.INVISIBLE
            completion(null)
        }
    }

    /**
     * Locks on this so concurrent calls create at most one HandlerThread. HandlerThread.getLooper
     * waits until the thread has started, and returns null only if the thread is no longer alive.
     * In that case the thread is quit and null is returned, so the caller falls back to no font.
     */
    private fun getHandlerThreadHandler(): Handler? {
        synchronized(this) {
            if (mHandler == null) {
                val handlerThread = HandlerThread("fonts").apply { start() }
                val looper = handlerThread.looper
                if (looper != null) {
                    mHandler = Handler(looper)
                } else {
                    Log.e(TAG, "getHandlerThreadHandler: HandlerThread looper is null after start!")
                    handlerThread.quitSafely()
                }
            }
        }
        return mHandler
    }

    /**
     * getString and getInt with defaults keep the constructor values when a key is absent. The
     * style is set here, before the dialog is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            token = it.getString(KEY_TOKEN, token)
            certificates = it.getInt(KEY_CERTIFICATES, certificates)
        }
        setStyle(STYLE_NORMAL, R.style.RechargeBottomSheetDialogStyle)
    }

    /**
     * Saves only the token and certificates. The flow flags and callbacks are not kept, which is
     * why a recreated sheet begins again at branding.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TOKEN, token)
        outState.putInt(KEY_CERTIFICATES, certificates)
    }

    /**
     * Forces the expanded state on every resume, for example when returning from the background,
     * after the sheet was hidden.
     */
    override fun onResume() {
        super.onResume()
        try {
            getSheetDialog()?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } catch (e: Exception) {
            Log.e(TAG, "onResume: Error setting BottomSheetBehavior state", e)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Quitting the looper stops the font thread with this view. The next font request starts a new
     * one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mHandler?.looper?.quitSafely()
        mHandler = null
    }

    /**
     * Returning null on inflation failure means onViewCreated never runs. The spinner is then
     * never assigned and branding is never fetched, and only the -1 error reaches the caller.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return try {
            inflater.inflate(R.layout.layout_psa_bottom_sheet, container, false)
        } catch (e: Exception) {
            Log.e(TAG, "onCreateView: Failed to inflate layout", e)
            errorListener?.invoke(ErrorResponse(-1, e.message, "Layout inflation failed"))
            null
        }
    }

    /**
     * The spinner is assigned before setup and fetch, because both of them and all of their
     * callbacks use it. Setup runs before the fetch so the frame is sized before any child
     * fragment is added.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            progressBar = view.findViewById(R.id.progress_circular)
            progressBar.visibility = View.VISIBLE

            setupBottomSheet(view)
            fetchBrandingAndShowConsent(view)

        } catch (e: Exception) {
            Log.e(TAG, "onViewCreated: Exception during setup", e)
            handleSetupFailure(e.message ?: "Unknown setup error")
        }
    }

    /**
     * The parent fragment creates the dialog that getSheetDialog casts to BottomSheetDialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * These keys pair onSaveInstanceState with onCreate. Renaming one breaks restoring values
     * saved under the old name.
     */
    companion object {
        private const val TAG = "UserConsentBottomSheet"
        private const val KEY_TOKEN = "token"
        private const val KEY_CERTIFICATES = "certificates"
    }
}
