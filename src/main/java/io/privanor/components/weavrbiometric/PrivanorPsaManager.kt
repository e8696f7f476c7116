/*
 * Connects the host app to the PSA backend through one shared singleton. initialize builds the
 * session store, RSA key manager, Play Integrity manager and repository, then fetches the config;
 * that step stores the passcode length and project number and requests an integrity token.
 * Biometric login uses that stored token to get a nonce and challenge id, then shows the biometric
 * prompt (or the PIN fallback after three failures). On success, handleBiometricChallenge signs
 * the nonce with the enrolment key and sends it for verification. Nearly every method reads the
 * lateinit fields, so initialize or configureForTesting must run first.
 */
package io.privanor.components.weavrbiometric

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.annotation.ArrayRes
import androidx.annotation.Keep
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.common.annotations.VisibleForTesting
import io.privanor.components.theming.PageTheme

import io.privanor.analytics.Analytics
import io.privanor.components.PrivanorResult
import io.privanor.components.analytics.AnalyticsErrorCodes
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import io.privanor.components.cryptography.rsa.RSAKeyManager
import io.privanor.components.data.dto.enrol.ChallengeVerifyRequest
import io.privanor.components.data.dto.enrol.ErrorResponseException
import io.privanor.components.data.dto.enrol.PublicKeyResponse
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenRequest
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenResponse
import io.privanor.components.data.dto.login.ChallengeResponse
import io.privanor.components.data.dto.login.LoginBiometricPayload
import io.privanor.components.data.dto.login.LoginBiometricResponse
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.okay.PSAModuleWrapper
import io.privanor.components.okay.PrivanorLoginListener
import io.privanor.components.okay.PrivanorPSABrandingListener
import io.privanor.components.okay.PrivanorPSAListener
import io.privanor.components.okay.PrivanorPSARequestOTPListener
import io.privanor.components.okay.PrivanorPSASessionListener
import io.privanor.components.okay.PrivanorPSAStatusListener
import io.privanor.components.okay.PrivanorPSAVerifyOTPListener
import io.privanor.components.okay.core.PsaENV
import io.privanor.components.okay.core.data.model.ExceptionLogger
import io.privanor.components.okay.core.data.model.fcm.NotificationDataContent
import io.privanor.components.okay.core.data.model.fcm.NotificationHandler
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.okay.data.repo.RetrofitPrivanorPSARepo
import io.privanor.components.okay.data.repo.PrivanorPSARepo
import io.privanor.components.okay.enrollment.UserConsentBottomSheet
import io.privanor.components.okay.utils.PSAChallengeType
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.Logger
import io.privanor.components.utils.SessionUtil

import java.security.SecureRandom
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
object PrivanorPsaManager : PSAModuleWrapper {

    /**
     * Read by almost every method; until initialize or configureForTesting assigns it, any access
     * throws UninitializedPropertyAccessException.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var sessionUtil: SessionUtil

    /**
     * doPinFallback launches in this scope, so its callback runs on the main dispatcher after the
     * PIN check has run on ioDispatcher; configureForTesting can swap the scope.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Stays null until initialize or configureForTesting sets it; performIntegrityCheck reports
     * false rather than requesting a token while it is null.
     */
    private var integrityManager: IntegrityManager? = null

    /**
     * Assigned by initialize or configureForTesting; the login, challenge, device-token and PIN
     * paths all go through this instance.
     */
    internal lateinit var privanorPSARepo: PrivanorPSARepo

    private var logger: Logger? = null

    /**
     * Holds the application context rather than an activity; performIntegrityCheck refuses to run
     * while it is null.
     */
    private var applicationContext: Context? = null

    @SuppressLint("StaticFieldLeak")
    internal lateinit var rsaKeyManager: RSAKeyManager

    /**
     * Keystore alias of the RSA key pair whose private key signs every challenge nonce in
     * signWithEnrolmentKey.
     */
    const val ENROLMENT_KEY_ALIAS = "enrolmentKey"

    var resourceProvider: Any? = null
        private set

    /**
     * Only strong biometrics are allowed, with no device credential, so the prompt needs its own
     * negative button and PIN entry goes through the custom fallback screen.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG

    /**
     * Rebuilt on each authenticateWithBiometrics call that reaches the prompt, so it refers to the
     * latest prompt only.
     */
    private var biometricPrompt: BiometricPrompt? = null

    /** Trackers */

    var pinFallbackUsed: Boolean = false

    /** Callbacks */

    var authenticationCallback: ((Result<Unit>) -> Unit)? = null

    /**
     * The app's onForgotPasscode of the latest biometric login, run by the PIN fallback screen's
     * "Forgot passcode?".
     */
    var onForgotPasscode: (() -> Unit)? = null

    /**
     * Authenticate with Biometrics
     */
    fun authenticateWithBiometrics(
        activity: Activity,
        title: String = "Biometric Authentication",
        subtitle: String = "Authenticate using your biometrics",
        description: String = "Place your finger to authenticate.",
        authenticationCallback: (Result<Unit>) -> Unit
    ) {
        // BiometricPrompt needs a FragmentActivity; otherwise the caller fails at once and the
        // stored authenticationCallback is left unchanged.
        if (activity !is FragmentActivity) {
            authenticationCallback(
                Result.failure(IllegalArgumentException("Activity must be a FragmentActivity"))
            )
            return
        }
        // Kept where PinFallbackFragment answers it, so a PIN entered instead of a biometric
        // reaches this caller too.
        this.authenticationCallback = authenticationCallback
        // check the ability to authenticate
        val biometricManager = BiometricManager.from(activity.applicationContext)
        // Unavailable strong biometrics go straight to the PIN fallback, which answers
        // authenticationCallback on this path.
        if (biometricManager.canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            fallback(activity)
            return
        }

        // Each new prompt starts counting from zero. For example, two rejected fingers in an
        // earlier login do not carry over, so this prompt still allows three failures before the
        // fallback.
        failedAttempts = 0

        // The main executor delivers prompt callbacks on the main thread, where the Toast and the
        // fallback activity start are issued.
        val executor = ContextCompat.getMainExecutor(activity.applicationContext)
        biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // A success clears the count, so a later prompt in the same session does not
                // inherit earlier failures.
                failedAttempts = 0
                PrivanorAnalyticsTracker.trackChallengeLocalBiometricPassed()
                authenticationCallback(Result.success(Unit))
            }

            // A rejected biometric leaves the prompt open for a retry, so attempts 1 and 2 are no
            // answer yet. Attempt 3 opens the PIN fallback instead, which answers the callback.
            override fun onAuthenticationFailed() {
                failedAttempts++
                PrivanorAnalyticsTracker.trackBiometricAttemptFailed(failedAttempts)
                if (failedAttempts >= 3) fallback(activity)
            }

            // An error ends this prompt, so the caller is answered here unless the failure count
            // has reached the fallback threshold.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                PrivanorAnalyticsTracker.trackBiometricError(errorCode, errString)
                // Tapping the negative button does not count as a failed attempt
                if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    failedAttempts++
                }
                // For example, two rejected fingerprints followed by a lockout error give a count
                // of 3 and open the PIN fallback. A Cancel tap after one rejection leaves the
                // count at 1 and fails the callback with the error text.
                if (failedAttempts >= 3) {
                    fallback(activity)
                } else {
                    Toast.makeText(activity, "Authentication error: $errString", Toast.LENGTH_LONG).show()
                    // BiometricLoginAuthCallback turns this failure into onFailed with the error
                    // string as its message.
                    authenticationCallback(Result.failure(Exception(errString.toString())))
                }
            }
        })

        // The negative button text is required because device credentials are not among the
        // allowed authenticators; a tap on it comes back as ERROR_NEGATIVE_BUTTON.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(description)
            .setNegativeButtonText("Cancel")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()

        biometricPrompt?.authenticate(promptInfo)
    }

    /**
     * Starts the PIN fallback when biometric authentication is unavailable or has failed 3 times.
     * Tracks the fallback and navigates the user to the custom fallback screen.
     */
    internal fun fallback(activity: FragmentActivity) {
        // Only records analytics and opens the fallback screen; this method never calls
        // authenticationCallback itself.
        PrivanorAnalyticsTracker.trackPinFallbackStarted()
        navigateToCustomFallbackScreen(activity)
    }

    private fun navigateToCustomFallbackScreen(activity: FragmentActivity) {
        // The fallback UI is reached through HostActivity with the PIN fallback action rather than
        // through a fragment on the caller's activity.
        HostActivity.start(
            activity,
            PrivanorActions.ACTION_PIN_FALLBACK,
        )
    }

    /**
     * Biometrics check if device supports biometric for authentication
     */
    private fun isBiometricAvailable(context: Context): Boolean {
        // Uses the same strong-biometric check as authenticateWithBiometrics; startPSAEnrollment
        // uses it to decide whether enrolment can begin.
        val biometricManager = BiometricManager.from(context)
        val canAuthenticate =
            biometricManager.canAuthenticate(AUTHENTICATORS)
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun signWithEnrolmentKey(nonce: String): ByteArray {
        // Signs the nonce's UTF-8 bytes with SHA256withRSA, using the key pair stored under
        // ENROLMENT_KEY_ALIAS; signToBase64WithEnrolmentKey encodes the raw signature.
        return rsaKeyManager.keyPair(ENROLMENT_KEY_ALIAS)
            // Crypto: RSA
            .sign(nonce.toByteArray(), SignatureAlgorithm.SHA256withRSA)
    }

    private fun fetchPublicKeyData(fetchType: FetchType) {
        // Without a UI key, nothing is fetched and nothing is reported, so initialize completes
        // without a config.
        val uiKey = sessionUtil.getUIKey() ?: run {
            return
        }

        val callback = object : PrivanorResult<PublicKeyResponse, ErrorResponse> {
            override fun onSuccess(result: PublicKeyResponse?) {
                // A null response body is ignored; only a CONFIG fetch acts on the data.
                result?.let {
                    when (fetchType) {
                        FetchType.CONFIG -> {
                            handleConfigFetch(it)
                        }
                        FetchType.PUBLIC_KEY -> Unit
                    }
                }
            }

            override fun onFailure(error: ErrorResponse) {
                // Failures are only logged, so the passcode length and integrity token keep
                // whatever values were stored before.
                Log.e(TAG, "fetchPublicKeyData: Failed to fetch data. Error: ${error.message}")
            }
        }

        when (fetchType) {
            FetchType.PUBLIC_KEY -> privanorPSARepo.fetchPublicKey(uiKey, callback)
            FetchType.CONFIG -> privanorPSARepo.getConfig(uiKey, callback)
        }
    }

    internal fun handleConfigFetch(result: PublicKeyResponse) {
        // The length is stored as text, so a passcode length of 6 is saved as "6".
        val length = result.passcodeLength
        if (length != null) {
            sessionUtil.setPasscodeLength(length.toString())
        } else {
            Log.e(TAG, "handleConfigFetch: Passcode length is null or missing.")
        }

        // The project number is stored before the integrity check because performIntegrityCheck
        // reads it back from sessionUtil. The check stores the token itself; its result is unused.
        result.projectNumber?.let {
            sessionUtil.setProjectNumber(it)
            performIntegrityCheck { }
        } ?: Log.e(TAG, "handleConfigFetch: Project number is null or missing.")
    }

    /* Wrappers */
    override fun initialize(
        context: Context,
        psaENV: PsaENV,
        logger: ExceptionLogger
    ) {
        try {
            // The order matters: sessionUtil must exist before the repository, which is built from
            // it, and before fetchPublicKeyData, which reads the UI key.
            applicationContext = context.applicationContext
            this.sessionUtil = SessionUtil(applicationContext!!)
            this.rsaKeyManager = RSAKeyManager(applicationContext!!)
            // A manager handed in through configureForTesting is kept.
            integrityManager = integrityManager ?: IntegrityManagerFactory.create(applicationContext!!)
            this.privanorPSARepo = RetrofitPrivanorPSARepo(sessionUtil)
            fetchPublicKeyData(FetchType.CONFIG)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize PSA manager ${e.message}", e)
            // The exception is rethrown after logging, so the host app sees the failure. Fields
            // assigned before the failing step keep their new values.
            throw e
        }
    }

    /**
     * Replaces every collaborator directly, and is the only place the logger is set. A null
     * integrityManager keeps the current one, and initialize later reuses any manager set here.
     */
    @VisibleForTesting
    internal fun configureForTesting(
        sessionUtil: SessionUtil,
        coroutineScope: CoroutineScope,
        repo: PrivanorPSARepo,
        logger: Logger,
        rsaKeyManager: RSAKeyManager,
        applicationContext: Context,
        integrityManager: IntegrityManager? = null
    ) {
        this.sessionUtil = sessionUtil
        this.coroutineScope = coroutineScope
        this.privanorPSARepo = repo
        this.logger = logger
        this.rsaKeyManager = rsaKeyManager
        this.applicationContext = applicationContext
        if (integrityManager != null) {
            this.integrityManager = integrityManager
        }
    }

    override fun getRequiredPermissions(): Array<String> {
        // Both permissions are requested together by checkAllPermissionsRequiredByPSA.
        return arrayOf(
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
        )
    }

    override fun checkAllPermissionsRequiredByPSA(activity: Activity) {
        val permissions = getRequiredPermissions()
        for (permission in permissions) {
            // One missing permission is enough to request the whole array with request code 204.
            // The break ensures only one request is issued; the result arrives in the activity's
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, 204)
                break
            }
        }
    }

    override fun startPSAEnrollment(
        activity: Activity,
        firebaseToken: String,
        authToken: String,
        @ArrayRes certificates: Int,
        enrollmentListener: PrivanorPSAListener
    ) {
        // This single tracked operation collects the consent events, the device-token outcome and
        // any failure for the whole enrolment.
        val enrolmentTracker = Analytics.trackOperation("enrolment", "enrolment")

        // Enrolment only starts when strong biometrics can authenticate right now; otherwise the
        // else branch fails the listener and shows a Toast.
        if (isBiometricAvailable(activity)) {

            val userConsentBottomSheet =
                UserConsentBottomSheet(
                    authToken,
                    certificates,
                    onPositiveBtnClick = {
                        PrivanorAnalyticsTracker.trackUserConsentCompleted(
                            scaEnforced = false,
                            scaResult = true,
                            resolveBlock = enrolmentTracker
                        )
                    },
                    onNegativeBtnClick = {
                        PrivanorAnalyticsTracker.trackUserConsentDeclined(
                            resolveBlock = enrolmentTracker,
                            reason = "User declined"
                            )
                    },
                    errorListener = { error ->
                        val failReason = error?.message ?: "Unknown"
                        enrolmentTracker.onProcessFailed(
                            operationData = mapOf("enrollmentFailed" to failReason)
                        )

                        enrollmentListener.onFailed(
                            ErrorResponse(
                                message = failReason
                            )
                        )
                    }
                ).apply {
                    // The sheet is given the enrolment listener as well as its click and error
                    // lambdas.
                    privanorPSAListener = enrollmentListener
                }

            if (activity is FragmentActivity) {
                userConsentBottomSheet.show(
                    activity.supportFragmentManager,
                    "UserConsentDialog"
                )

                // The device token update starts right after the sheet is shown, without waiting
                // for consent. Its result completes or fails enrolmentTracker, and through
                // updateDeviceToken it also stores the readyForEnrolment flag.
                updateDeviceToken(
                    firebaseToken,
                    object : PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse> {
                        override fun onSuccess(result: UpdateDeviceTokenResponse?) {
                            enrolmentTracker.onProcessCompleted(
                                operationData = mapOf("deviceTokenUpdate" to "Success")
                            )
                        }

                        override fun onFailure(error: ErrorResponse) {
                            enrolmentTracker.onProcessFailed(
                                operationData = mapOf("deviceTokenUpdate" to "Failed")
                            )
                        }
                    })

            } else {
                enrolmentTracker.onProcessFailed(
                    operationData = mapOf("errorMessage" to "Not a FragmentActivity")
                )

                enrollmentListener.onFailed(
                    ErrorResponse(
                        message = "Activity is not a FragmentActivity"
                    )
                )
            }
        } else {
            // The error code sent to the tracker matches the one passed to
            // trackNoBiometricsAvailable below.
            enrolmentTracker.onProcessFailed(
                operationData = mapOf("errorCode" to AnalyticsErrorCodes.NO_BIOMETRIC_HARDWARE)
            )

            enrollmentListener.onFailed(
                ErrorResponse(
                    message = "Biometric authentication is not available on this device."
                )
            )

            Toast.makeText(
                activity,
                "Kindly enable biometric authentication on your device.",
                Toast.LENGTH_LONG
            ).show()

            PrivanorAnalyticsTracker.trackNoBiometricsAvailable(AnalyticsErrorCodes.NO_BIOMETRIC_HARDWARE)
        }
    }

    override fun startChallenge(
        activity: Activity,
        sessionId: Long,
        externalSessionId: String,
        userExternalId: String,
        clientServerUrl: String,
        firebaseToken: String,
        pageTheme: PageTheme?,
        isDisableMultipleRetry: Boolean?,
        privanorPSASessionListener: PrivanorPSASessionListener
    ) {
        // The numeric session id becomes the challenge id, and the challenge type is derived from
        // externalSessionId.
        issueChallenge(activity, sessionId.toString(), getPSAChallengeType(externalSessionId), privanorPSASessionListener)
    }

    override fun startAutoLinking(
        context: Context,
        token: String,
        userExternalId: String,
        linkingListener: PrivanorPSAListener
    ) {
        // No-op
    }

    override fun getLinkingCode(
        context: Context,
        deviceFingerPrint: String,
        token: String,
        linkingListener: PrivanorPSAListener
    ) {
        // Builds its own repository and SessionUtil from the given context, so it does not read
        // the lateinit fields. A null result reaches the listener as an empty string.
        RetrofitPrivanorPSARepo(SessionUtil(context)).fetchBiometricSetup(token, deviceFingerPrint,
            object : PrivanorResult<String, ErrorResponse> {
                override fun onSuccess(result: String?) {
                    linkingListener.onSuccess(result.orEmpty())
                }

                override fun onFailure(error: ErrorResponse) {
                    linkingListener.onFailed(error)
                }
            })
    }

    override fun getBrandingConfig(
        context: Context,
        token: String,
        linkingListener: PrivanorPSABrandingListener
    ) {
        // Uses a fresh SessionUtil here as well, so it does not depend on initialize having
        // assigned the shared one.
        val sessionUtil = SessionUtil(context)

        val uiKey = sessionUtil.getUIKey() ?: run {
            linkingListener.onFailed(ErrorResponse(null, null, "Initialization Failed"))
            return
        }
        val repo = RetrofitPrivanorPSARepo(sessionUtil)

        repo.fetchBranding(token, object : PrivanorResult<OkayBrandingResponse, ErrorResponse> {
            override fun onSuccess(result: OkayBrandingResponse?) {
                // A successful call with no body is reported as a "Server Error" failure.
                if (result != null) {
                    linkingListener.onSuccess(result)
                } else {
                    linkingListener.onFailed(ErrorResponse(null, null, "Server Error"))
                }
            }

            override fun onFailure(error: ErrorResponse) {
                linkingListener.onFailed(error)
            }
        })
    }

    override fun isPSAEnrolled(
        context: Context,
        psaStatusListener: PrivanorPSAStatusListener?
    ) {
        // Answers from the readyForEnrolment flag that updateDeviceToken stores, not from whether
        // an enrolment key exists.
        if (isReadyForEnrolment()) {
            psaStatusListener?.onSuccess(true)
        } else {
            psaStatusListener?.onFailed(ErrorResponse(null, null, "Device not ready for enrolment"))
        }
    }

    override fun startBiometricPsaLogin(
        activity: Activity,
        biometricLoginListener: PrivanorLoginListener,
        onForgotPasscode: (() -> Unit)?
    ) {

        // The checks run in this order: UI key, then enrolment key, then integrity token. Each
        // missing value fails the listener before any request is made.
        sessionUtil.getUIKey() ?: run {
            biometricLoginListener.onFailed(ErrorResponse(null, null, "Invalid UI Key"))
            return
        }

        // Stored as soon as the UI key passes, so it replaces the previous login's handler even if
        // a later check fails this login.
        this.onForgotPasscode = onForgotPasscode
        val loginTracker = Analytics.trackOperation("biometrics_login", "biometrics_login")

        val enrolmentKey = sessionUtil.getEnrolmentKey() ?: run {
            PrivanorAnalyticsTracker.trackEnrollmentRequired()
            biometricLoginListener.onFailed(
                ErrorResponse(
                    message = "No Enrolment Key present"
                )
            )
            return
        }

        // The stored Play Integrity token is required to start the login.
        val integrityToken = sessionUtil.getPlayIntegrityToken() ?: run {
            biometricLoginListener.onFailed(
                ErrorResponse(
                    message = "No Integrity Key present"
                )
            )
            return
        }

        // Call the repository to initiate the login process with the retrieved integrity token and secure login data.
        privanorPSARepo.startBiometricPSALogin(
            integrityToken,
            data = LoginBiometricPayload(
                enrolmentKey,
                sessionUtil.getInHouseFingerprint()
            ),
            listener = object : PrivanorResult<PrivanorSecureLoginData, ErrorResponse> {

                // A non-null result is required: the prompt is only shown once the backend has
                // issued the nonce and challenge id.
                override fun onSuccess(result: PrivanorSecureLoginData?) {

                    if (result != null) {
                        // loginViaBiometrics reads both back from the session once the prompt passes.
                        sessionUtil.setNonce(result.nonce)
                        sessionUtil.setChallengeId(result.challengeId)

                        // On prompt success, BiometricLoginAuthCallback calls loginViaBiometrics
                        // and then parses the identity id. For example, the string "\"42\""
                        // becomes 42L and succeeds, while "abc" fails with "Invalid user ID
                        // format".
                        authenticateWithBiometrics(
                            activity = activity,
                            title = "Biometric Authentication",
                            subtitle = "Authenticate using your biometrics",
                            description = "Place your finger to authenticate.",
                            authenticationCallback = BiometricLoginAuthCallback(
                                biometricLoginListener,
                                result,
                                loginTracker
                            )
                        )
                    } else {
                        // A successful call with a null body fails both the listener and the
                        // tracker with the same reason.
                        biometricLoginListener.onFailed(
                            ErrorResponse(message = "Response is null")
                        )

                        loginTracker.onProcessFailed(
                            operationData = mapOf(
                                "reason" to "Response is null"
                            )
                        )
                    }

                }

                override fun onFailure(error: ErrorResponse) {
                    biometricLoginListener.onFailed(
                        ErrorResponse(message = error.message ?: "Unknown")
                    )

                    loginTracker.onProcessFailed(
                        operationData = mapOf(
                            "messageStatus" to (error.message ?: "Unknown")
                        )
                    )
                }
            }
        )
    }

    private fun signToBase64WithEnrolmentKey(nonce: String?): String {
        // A null or empty nonce gives an empty string without signing. The newlines are removed
        // because Base64.DEFAULT wraps at 76 characters; for example, a 256-byte signature encodes
        // to 344 characters, which would otherwise span several lines.
        return if (nonce.isNullOrEmpty()) "" else Base64.encodeToString(signWithEnrolmentKey(nonce), Base64.DEFAULT).replace("\n", "")
    }

    override fun getDeviceFingerPrint(context: Context): String? {
        // Any exception from building the session store or reading the fingerprint is turned into
        // a null result.
        try {
            val sessionUtil = SessionUtil(context)
            return sessionUtil.getInHouseFingerprint()
        } catch (exception: Exception) {
            return null
        }
    }


    override fun updateEnrollment(
        activity: Activity,
        firebaseToken: String,
        authToken: String,
        enrollmentListener: PrivanorPSAListener
    ) {
        // Re-registers this device's push token; readyForEnrolment is stored by updateDeviceToken.
        updateDeviceToken(firebaseToken, object : PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse> {
            override fun onSuccess(result: UpdateDeviceTokenResponse?) {
                // The listener only gets a fixed message; the response body is not passed on.
                enrollmentListener.onSuccess("Enrollment updated")
            }

            override fun onFailure(error: ErrorResponse) {
                enrollmentListener.onFailed(error)
            }
        })
    }
    override fun requestForOTP(
        context: Context,
        token: String,
        listener: PrivanorPSARequestOTPListener
    ) {
        RetrofitPrivanorPSARepo(SessionUtil(context)).issueOTP(token, object : PrivanorResult<OtpIssueResponse, ErrorResponse> {
            override fun onSuccess(result: OtpIssueResponse?) {
                // A successful call with no body is reported as a failure so the listener always
                // receives usable OTP data.
                if (result != null) {
                    listener.onSuccess(result)
                } else {
                    listener.onFailed(ErrorResponse(message = "Empty response from server."))
                }
            }

            override fun onFailure(error: ErrorResponse) {
                listener.onFailed(error)
            }
        })
    }
    override fun verifyOTP(
        context: Context,
        token: String,
        verificationCode: String,
        listener: PrivanorPSAVerifyOTPListener
    ) {
        RetrofitPrivanorPSARepo(SessionUtil(context)).verifyOTP(token, verificationCode, object : PrivanorResult<String, ErrorResponse> {
            override fun onSuccess(result: String?) {
                // A null verification result reaches the listener as an empty string.
                listener.onSuccess(result.orEmpty())
            }

            override fun onFailure(error: ErrorResponse) {
                listener.onFailed(error)
            }
        })
    }

    override fun extractRemoteData(remoteData: Map<String, String>): NotificationDataContent? {
        // Delegates entirely to NotificationHandler; no manager state is read or changed.
        return NotificationHandler.extractRemoteData(remoteData = remoteData)
    }

    /**
     * Selects which endpoint fetchPublicKeyData calls and whether the response is processed.
     */
    enum class FetchType {
        PUBLIC_KEY,
        CONFIG
    }

    /**
     * Update FCM
     */
    @Keep
    override fun updateDeviceToken(
        fcmToken: String,
        updateListener: PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse>
    ) {
        // Requires sessionUtil to be assigned; a missing UI key fails the listener before any
        // request.
        if (sessionUtil.getUIKey() == null) {
            updateListener.onFailure(
                ErrorResponse(
                    message = "Invalid UI Key"
                )
            )
            return
        }
        // The device id sent is the same in-house fingerprint used in login and challenge
        // verification payloads.
        privanorPSARepo.updateDeviceToken(
            UpdateDeviceTokenRequest(
                deviceId = sessionUtil.getInHouseFingerprint(),
                deviceToken = fcmToken,
            ),
            object : PrivanorResult<UpdateDeviceTokenResponse, ErrorResponse> {
                override fun onSuccess(result: UpdateDeviceTokenResponse?) {
                    // isPSAEnrolled answers from this flag.
                    result?.let { sessionUtil.setIsReadyForEnrolment(it.readyForEnrolment) }
                    updateListener.onSuccess(
                        result
                    )
                }
                override fun onFailure(error: ErrorResponse) {
                    // Send the failure response directly
                    updateListener.onFailure(error)
                }
            }
        )
    }

    /**
     * Starts an activity for the given intent action.
     *
     * @param activity the activity used to start the new one.
     */
    @Keep
    fun startActivityForAction(activity: Activity, action: String) {
        // The intent carries only the action, so the system resolves the target; if no activity
        // matches, startActivity throws ActivityNotFoundException.
        ContextCompat.startActivity(activity, Intent(action), null)
    }

    /**
     * Check if PSA is ready for enrolment
     */
    @Keep
    fun isReadyForEnrolment(): Boolean {
        // Reads the flag last stored by updateDeviceToken; this needs sessionUtil to be assigned.
        return sessionUtil.getIsReadyForEnrolment()
    }

    /**
     * Placeholder for the biometric PSA login; does nothing.
     */
    fun initiateBiometricPSALogin(loginListener: PrivanorResult<LoginBiometricResponse, ErrorResponse>) {
    }

    /**
     * PIN fallback: verifies the PIN against the stored nonce.
     */
    internal fun doPinFallback(pin: String, callback: (Result<Unit>) -> Unit) {
        // The nonce comes from the last login or challenge that stored one; without it the
        // callback fails at once and no coroutine is launched.
        val nonce = sessionUtil.getNonce() ?: run {
            callback(
                Result.failure(
                    ErrorResponseException(
                        ErrorResponse(message = "Nonce is not available when attempting pin fallback")
                    )
                )
            )
            return
        }

        // verifyPin runs on ioDispatcher inside runCatching, so any exception it throws becomes a
        // failed Result instead of escaping the coroutine.
        coroutineScope.launch {
            val result = withContext(ioDispatcher) {
                runCatching {
                    privanorPSARepo.verifyPin(nonce, pin)
                }
            }
            // The verification value is discarded; the caller learns only success or failure, on
            // the scope's dispatcher.
            callback(result.map { })
        }
    }

    /**
     * Get Server Public Key
     */
    fun getServerPublicKeyBase64(): String? {

        // An empty UI key returns null at once without blocking.
        val uiKey = sessionUtil.getUIKey()
        if (uiKey.isNullOrEmpty()) {
            return null
        }

        var publicKeyResult: String? = null
        // The latch turns the callback-based fetch into a blocking call: the caller's thread waits
        // until one of the two callbacks counts it down.
        val latch = CountDownLatch(1)

        privanorPSARepo.fetchPublicKey(uiKey,
            object : PrivanorResult<PublicKeyResponse, ErrorResponse> {
            override fun onSuccess(result: PublicKeyResponse?) {
                // A null response or a response without a key both give null, the same as a
                // failure.
                publicKeyResult = result?.publicKey
                latch.countDown()
            }
            override fun onFailure(error: ErrorResponse) {
                publicKeyResult = null
                latch.countDown()
            }
        })
        // Waits with no timeout, so this only returns once the repository has invoked one of the
        // callbacks.
        latch.await()
        return publicKeyResult
    }

    /**
     * Issue Challenge
     */
    override fun issueChallenge(
        activity: Activity,
        challengeId: String,
        challengeType: PSAChallengeType?,
        privanorPsaSessionListener: PrivanorPSASessionListener
    ) {
        val uiKey = sessionUtil.getUIKey()
        // The UI key is checked before anything is stored, so an invalid key leaves the previous
        // challenge id in place.
        if (uiKey.isNullOrEmpty()) {
            privanorPsaSessionListener.onFailed(ErrorResponse(null, null, "Invalid UI Key"))
            return
        }

        // The id is stored before the request so that verifyScaChallenge and the PIN path can read
        // it later, even if the fetch fails.
        sessionUtil.setChallengeId(challengeId)
        // A null challenge type is tracked as the string "null".
        PrivanorAnalyticsTracker.trackChallengeReceived(challengeType.toString())

        privanorPSARepo.issueChallenge(challengeId, object : PrivanorResult<ChallengeResponse, ErrorResponse> {
            override fun onSuccess(result: ChallengeResponse?) {
                if (result != null) {
                    // The handler opens the screen for known types. The listener is told of
                    // success whether or not a handler existed for the type.
                    challengeHandlers[challengeType]?.handle(activity, result)
                    PrivanorAnalyticsTracker.trackChallengeDetailsFetched()
                    privanorPsaSessionListener.onSuccess("Success", challengeType, challengeId)
                } else {
                    privanorPsaSessionListener.onFailed(ErrorResponse(message = "Empty response from server."))
                }
            }

            override fun onFailure(error: ErrorResponse) {
                privanorPsaSessionListener.onFailed(error)
            }
        })
    }

    /**
     * Verify SCA Challenge
     */
    fun verifyScaChallenge(loginListener: PrivanorResult<Unit, ErrorResponse>) {
        // Reads the challenge id and nonce already stored in the session and posts the signed
        // nonce to the challenge-verify endpoint.
        handleBiometricChallenge(privanorPSARepo::challengeVerify, loginListener)
    }

    /**
     * Login via Biometrics
     */
    fun loginViaBiometrics(loginListener: PrivanorResult<Unit, ErrorResponse>) {
        // Identical to verifyScaChallenge except that the request goes to the biometric login
        // endpoint.
        handleBiometricChallenge(privanorPSARepo::loginViaBiometrics, loginListener)
    }

    /**
     * Sync Pin Fallback
     */
    fun syncPinFallback(pin: String, callback: (Result<Unit>) -> Unit) {
        // A public entry point that behaves exactly like doPinFallback.
        doPinFallback(pin, callback)
    }


    // --------------------
    // Local helpers/state
    // --------------------
    private var failedAttempts = 0

    /**
     * The screen each PSAChallengeType opens. A type without a handler is fetched but not shown.
     */
    private val challengeHandlers: Map<PSAChallengeType?, ChallengeHandler> = mapOf(
        PSAChallengeType.PAYMENT_INITIATION to PaymentInitiationHandler(),
        PSAChallengeType.THREEDS_INITIATION to ThreeDSInitiationHandler()
    )

    // Dispatcher for blocking work in coroutines
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /* Helpers */
    private fun performIntegrityCheck(callback: (Boolean) -> Unit) {
        // Each precondition failure reports false through the callback instead of throwing.
        if (applicationContext == null) {
            Log.e(TAG, "performIntegrityCheck: Application context is not initialized. Cannot proceed with integrity check.")
            callback(false)
            return
        }

        val integrityManager = integrityManager ?: run {
            Log.e(TAG, "performIntegrityCheck: IntegrityManager is null. Cannot proceed with integrity check.")
            callback(false)
            return
        }

        // A fresh random nonce is used for each token request.
        val nonce = generateNonce()

        // The project number comes from the session store, where handleConfigFetch wrote it just
        // before calling here.
        val cloudProjectNumber = sessionUtil.getProjectNumber() ?: run {
            callback(false)
            return
        }

        val tokenRequest = IntegrityTokenRequest.builder()
            .setCloudProjectNumber(cloudProjectNumber.toLong())
            .setNonce(nonce)
            .build()

        integrityManager.requestIntegrityToken(tokenRequest)
            .addOnSuccessListener { response ->
                val token = response.token()
                // Kept for enrolment and login, which send it as X-Play-Integrity. The callback
                // receives only whether a non-empty token arrived.
                sessionUtil.setPlayIntegrityToken(token)
                // The token is stored even when it is empty, but the callback reports true only
                // for a non-empty token.
                callback(token.isNotEmpty())
            }
            .addOnFailureListener {
                callback(false)
            }
    }


    private fun generateNonce(): String {
        // Draws 32 random bytes; Base64 with URL_SAFE and NO_WRAP turns them into 44 characters on
        // one line, the last being a single '=' pad.
        val random = SecureRandom()
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Shared by SCA verification and biometric login; they differ only in apiCall. Each missing
     * value fails the listener before any request, and the signed nonce is sent as the request's
     * nonce.
     */
    private fun handleBiometricChallenge(
        apiCall: (String, ChallengeVerifyRequest, PrivanorResult<Unit, ErrorResponse>) -> Unit,
        loginListener: PrivanorResult<Unit, ErrorResponse>
    ) {
        // Checks run in order: UI key, nonce, enrolment key, challenge id. The first missing value
        // fails the listener and no request is sent.
        val uiKey = sessionUtil.getUIKey()
        if (uiKey.isNullOrEmpty()) {
            loginListener.onFailure(ErrorResponse(null, null, "Invalid UI Key. Please try again."))
            return
        }

        val nonce = sessionUtil.getNonce()
        // A blank nonce is rejected here, so signToBase64WithEnrolmentKey always receives a
        // non-empty value on this path.
        if (nonce.isNullOrBlank()) {
            loginListener.onFailure(ErrorResponse(null, null, "Invalid Nonce. Please try again."))
            return
        }

        // Signing happens before the enrolment key and challenge id are checked. The keystore key
        // under ENROLMENT_KEY_ALIAS signs, while the enrolment key from the session is sent
        // alongside as a plain value.
        val signedChallenge = signToBase64WithEnrolmentKey(nonce)
        val enrolmentKey = sessionUtil.getEnrolmentKey() ?: run {
            loginListener.onFailure(ErrorResponse(null, null, "No Enrolment Key present"))
            return
        }
        val challengeId = sessionUtil.getChallengeId() ?: run {
            loginListener.onFailure(ErrorResponse(null, null, "Challenge ID not found. Please try again."))
            return
        }

        // Verification-started analytics fire only after every local check has passed.
        PrivanorAnalyticsTracker.trackBiometricVerificationStarted()

        // The challenge id is passed as the first argument, matching the repository method
        // references chosen by verifyScaChallenge and loginViaBiometrics.
        apiCall(
            challengeId,
            ChallengeVerifyRequest(
                deviceId = sessionUtil.getInHouseFingerprint(),
                nonce = signedChallenge,
                enrolmentKey = enrolmentKey
            ),
            loginListener
        )
    }

}
