/*
 * Drives the PSA enrolment flows as an app does, under Robolectric, against a StandInBackend with
 * core and enrol modules. @Before installs the keystore provider and registers a programme, a user
 * with a phone number and a PSA programme. It initialises and associates that user, then
 * configures PrivanorPsaManager with a main-dispatcher scope, the Retrofit PSA repo, RSAKeyManager
 * and an integrity provider. It runs psa.initialize and waits for the integrity token. The UI
 * tests start enrolment on an AppCompatActivity, which shows a UserConsentBottomSheet tagged
 * "UserConsentDialog"; its child frame shows the consent screen and then the OTP screen. Because
 * the PSA repo answers on the main looper, every wait idles that looper through settle.
 */
package io.privanor.components.okay

import io.privanor.components.settle
import android.Manifest
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.privanor.components.OnAssociateListener
import io.privanor.components.PrivanorResult
import io.privanor.components.R
import io.privanor.components.SecurePasscodeEditTextSegmented
import io.privanor.components.UXComponents
import io.privanor.components.cryptography.rsa.RSAKeyManager
import io.privanor.components.data.dto.enrol.DeviceInfo
import io.privanor.components.data.dto.enrol.EnrolmentResponse
import io.privanor.components.data.dto.enrol.UpdateDeviceTokenResponse
import io.privanor.components.okay.data.model.BiometricConfigResponse
import io.privanor.components.okay.data.model.OkayBrandingResponse
import io.privanor.components.okay.data.model.otp.issue.OtpIssueResponse
import io.privanor.components.okay.data.repo.RetrofitPrivanorPSARepo
import io.privanor.components.okay.enrollment.EnrollmentConsentFragment
import io.privanor.components.okay.enrollment.OTPFragment
import io.privanor.components.okay.enrollment.UserConsentBottomSheet
import io.privanor.components.utils.AndroidLogger
import io.privanor.components.utils.ENV
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.PRIVANOR_BASE_URL
import io.privanor.components.utils.SessionUtil
import io.privanor.components.weavrbiometric.PrivanorPsaManager
import io.privanor.standin.AndroidKeyStoreStandIn
import io.privanor.standin.CoreModule
import io.privanor.standin.EnrolModule
import io.privanor.standin.PlayIntegrityStandIn
import io.privanor.standin.StandInBackend
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class EnrolmentTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend()
    private val core = CoreModule(backend)
    private val enrol = EnrolModule(backend, core)
    private val session get() = SessionUtil(context)
    private lateinit var programme: StandInBackend.Programme
    private lateinit var user: StandInBackend.User
    private lateinit var psa: EnrolModule.PsaProgramme

    /** What the app's enrolment listener was told, in order. */
    private val told = mutableListOf<String>()
    /**
     * The app-side listener records each outcome in told, so tests compare the exact sequence of
     * success and failure messages.
     */
    private val listener = object : PrivanorPSAListener {
        override fun onSuccess(message: String) { told += "success: $message" }
        override fun onFailed(error: ErrorResponse) { told += "failed: ${error.message}" }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        ENV.SANDBOX.value = backend.install(core).install(enrol).start()
        programme = backend.addProgramme("ui-psa").apply { passcodeLength = 6 }
        // The phone number's last four digits, 0123, are the only ones left when the OTP screen
        // and requestForOTP mask it.
        user = backend.addUser(programme, "ann@example.com", "pw", "+447700900123")
        // The PSA registration holds the project number, server key pair and branding map that
        // later assertions compare against.
        psa = enrol.register(programme)
        UXComponents.initialize(context, ENV.SANDBOX, programme.uiKey)
        val associated = await { done ->
            UXComponents.setUserToken(context, user.token, object : OnAssociateListener {
                override fun onAssociateComplete() = done(true)
                override fun onAssociateFailed(error: ErrorResponse) = done(error)
            })
        }
        assertEquals(true, associated)
        val logger = AndroidLogger("EnrolmentTest")
        // The scope uses Dispatchers.Main, which runs on the Robolectric main looper, so repo
        // answers only arrive while that looper is idled.
        PrivanorPsaManager.configureForTesting(
            session, CoroutineScope(Dispatchers.Main), RetrofitPrivanorPSARepo(session), logger,
            RSAKeyManager(context), context, PlayIntegrityStandIn(context.packageName),
        )
        UXComponents.psa.initialize(context, ENV.SANDBOX, logger)
        // initialize fetches the integrity token asynchronously. Later steps send it, so setup
        // waits until the session holds it.
        settle("integrity token") { session.playIntegrityToken != null }
    }

    @After
    fun tearDown() = backend.shutdown()

    // --- each public call, as an app makes it ---

    @Test
    fun initializeStoresTheConfigAndAnIntegrityToken() {
        assertEquals("6", session.passcodeLength)
        assertEquals(psa.projectNumber, session.projectNumber)
        // The stored integrity token carries the project number registered for the PSA programme.
        assertEquals(psa.projectNumber, PlayIntegrityStandIn.claims(session.playIntegrityToken)!!["cloudProjectNumber"])
    }

    @Test
    fun startPSAEnrollmentEnrolsTheDeviceThroughConsentAndOtp() {
        val activity = startEnrollment()
        click(screen<EnrollmentConsentFragment>(activity), R.id.btn_yes)
        val otp = screen<OTPFragment>(activity)
        // Accepting consent leads to the OTP screen with the masked number, and stores a nonce for
        // the enrolment.
        assertTrue(otp.text(R.id.main_txt).endsWith("*********0123"))
        assertNotNull(session.nonce)

        // The code sent last to the outbox is the valid one; entering it completes enrolment, and
        // the listener is told once.
        enterCode(otp, enrol.outbox.last().code)
        settle("enrolment") { told.isNotEmpty() }
        assertEquals(listOf("success: Successfully enrolled"), told)
        UXComponents.psa.isPSAEnrolled(context, statusListener())
        assertEquals("success: true", told.last())
        // The backend keeps the enrolled device under the session's enrolmentKey. Its device id is
        // the in-house fingerprint, and the fcm token sent at start is registered.
        val device = enrol.enrolledDevices.getValue(session.enrolmentKey)
        assertEquals(session.inHouseFingerprint, device.deviceId)
        assertEquals("fcm-1", enrol.deviceTokens[session.inHouseFingerprint])
        settle("sheet dismissed") { activity.supportFragmentManager.findFragmentByTag("UserConsentDialog") == null }
    }

    @Test
    fun enrolmentScreensWrongCodeResendDeclineAndMissingBiometrics() {
        var activity = startEnrollment()
        click(screen<EnrollmentConsentFragment>(activity), R.id.btn_yes)
        val otp = screen<OTPFragment>(activity)
        // Picks whichever of two fixed codes differs from the issued one, so the entry is always
        // wrong.
        enterCode(otp, if (enrol.outbox.last().code == "111111") "222222" else "111111")
        settle("error snack") { snack(activity) == "Invalid verification code" }
        assertTrue(enrol.enrolledDevices.isEmpty())
        val retry = otp.requireView().findViewById<TextView>(R.id.retry)
        // Advancing the looper clock by 60 seconds enables retry. Pressing it sends a second code
        // and disables the button again.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        assertTrue(retry.isEnabled)
        click(otp, R.id.retry)
        settle("a new code") { enrol.outbox.size == 2 }
        assertFalse(retry.isEnabled)
        var declined = countDeclines(activity)
        // Declining on the OTP screen runs the sheet's negative handler exactly once.
        click(otp, R.id.btn_no)
        assertEquals(1, declined())

        // Branding without button or background colours keeps the layout's.
        psa.branding.keys.removeAll(setOf("declineTextColor", "declineButtonColor", "confirmTextColor", "confirmButtonColor", "backgroundColor"))
        activity = startEnrollment()
        declined = countDeclines(activity)
        click(screen<EnrollmentConsentFragment>(activity), R.id.btn_no)
        assertEquals(1, declined())
        // A decline hides the sheet and tells the listener nothing, so declining is not reported
        // as a failure.
        assertFalse(sheet(activity).dialog!!.isShowing)
        assertTrue(told.isEmpty())

        biometrics(false)
        // With biometrics unavailable, the failure reaches the listener before startPSAEnrollment
        // returns, which is why no looper idle comes before the check.
        UXComponents.psa.startPSAEnrollment(activity, "fcm-1", user.token, R.array.com_google_android_gms_fonts_certs, listener)
        assertEquals(listOf("failed: Biometric authentication is not available on this device."), told)
    }

    @Test
    fun deviceTokenBrandingFingerprintPermissionsAndServerKey() {
        // Each call sends "fcm-2". readyForEnrolment stays false until a device enrolled with this
        // fingerprint exists, and isPSAEnrolled fails meanwhile.
        val ready = { await { done -> UXComponents.psa.updateDeviceToken("fcm-2", result(done)) } as UpdateDeviceTokenResponse }
        assertFalse(ready().readyForEnrolment)
        UXComponents.psa.isPSAEnrolled(context, statusListener())
        assertEquals(listOf("failed: Device not ready for enrolment"), told)
        val key = KeyPairGenerator.getInstance("RSA").genKeyPair().public
        // Inserting an enrolled device for this fingerprint turns both answers positive without
        // going through the UI.
        enrol.enrolledDevices["key-1"] = EnrolModule.EnrolledDevice(session.inHouseFingerprint, user, key, "key-1")
        assertTrue(ready().readyForEnrolment)
        UXComponents.psa.isPSAEnrolled(context, statusListener())
        assertEquals("success: true", told.last())
        assertEquals("fcm-2", enrol.deviceTokens[session.inHouseFingerprint])

        val branding = await { done ->
            UXComponents.psa.getBrandingConfig(context, user.token, object : PrivanorPSABrandingListener {
                override fun onSuccess(branding: OkayBrandingResponse) = done(branding)
                override fun onFailed(error: ErrorResponse) = done(error)
            })
        } as OkayBrandingResponse
        // The branding answer comes from the branding map registered for the PSA programme.
        assertEquals("#1976D2", branding.confirmButtonColor)

        assertEquals(session.inHouseFingerprint, UXComponents.psa.getDeviceFingerPrint(context))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        UXComponents.psa.checkAllPermissionsRequiredByPSA(activity)
        val requested = shadowOf(activity).lastRequestedPermission
        // The permission request uses request code 204 and asks for exactly the Wi-Fi and network
        // state permissions that getRequiredPermissions lists.
        assertEquals(204, requested.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE), requested.requestedPermissions.toList())
        assertEquals(requested.requestedPermissions.toList(), UXComponents.psa.getRequiredPermissions()!!.toList())

        // It blocks until the repo answers on the main thread, so an app calls it off that thread.
        val serverKey = await { done -> Thread { done(PrivanorPsaManager.getServerPublicKeyBase64()) }.start() }
        // The value is the base64 of the X.509 encoding of the registered server public key.
        assertEquals(Base64.getEncoder().encodeToString(psa.serverKeys.public.encoded), serverKey)
    }

    @Test
    fun otpLinkingAndUpdateEnrollmentReachTheirListeners() {
        val issued = await { done ->
            UXComponents.psa.requestForOTP(context, user.token, object : PrivanorPSARequestOTPListener {
                override fun onSuccess(response: OtpIssueResponse) = done(response.maskedPhoneNumber)
                override fun onFailed(error: ErrorResponse) = done(error)
            })
        }
        assertEquals("*********0123", issued)
        // A linking code is refused with 409 until an OTP has been verified. After the right code
        // it is eight digits.
        assertEquals(409 to "Device not verified", (linkingCode() as ErrorResponse).let { it.code to it.message })
        assertEquals("Invalid verification code", (verifyOtp("000000") as ErrorResponse).message)
        assertEquals("Success", verifyOtp(enrol.outbox.last().code))
        assertTrue((linkingCode() as String).matches(Regex("\\d{8}")))

        val updated = await { done ->
            UXComponents.psa.updateEnrollment(Robolectric.buildActivity(AppCompatActivity::class.java).get(), "fcm-3", user.token, object : PrivanorPSAListener {
                override fun onSuccess(message: String) = done(message)
                override fun onFailed(error: ErrorResponse) = done(error)
            })
        }
        assertEquals("Enrollment updated", updated)
        assertEquals("fcm-3", enrol.deviceTokens[session.inHouseFingerprint])
    }

    // --- the branches these flows rest on ---

    @Test
    fun startEnrolmentFailuresShowTheSnackForA409AndHideTheSheetOtherwise() {
        // Without a phone number, accepting consent fails with 409. The sheet stays open with the
        // server's text in a snackbar, and the listener is not told.
        user.phoneNumber = null
        var activity = startEnrollment()
        val consent = screen<EnrollmentConsentFragment>(activity)
        click(consent, R.id.btn_yes)
        settle("409 snack") { snack(activity) == "Mobile_Number_Not_Available" }
        assertTrue(sheet(activity).dialog!!.isShowing)
        assertTrue(told.isEmpty())

        // A forged integrity token gives a 401. Unlike the 409, it reaches the listener and hides
        // the sheet.
        session.playIntegrityToken = "forged"
        activity = startEnrollment()
        click(screen<EnrollmentConsentFragment>(activity), R.id.btn_yes)
        settle("failure") { told.isNotEmpty() }
        assertEquals(listOf("failed: Unauthorized: Missing or Invalid Headers"), told)
        assertFalse(sheet(activity).dialog!!.isShowing)
    }

    @Test
    fun screensTheFrameworkRecreatesKeepTheirTokenAndTheSheetShowsConsentAnew() {
        val alone = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val branding = OkayBrandingResponse(null, null, null, null, null, null, null)
        alone.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, OTPFragment(user.token, branding, null, "*0123")).commitNow()
        alone.recreate()
        // Retry restarts the enrolment with the kept token, which stores the new nonce.
        click(alone.get().supportFragmentManager.fragments.single(), R.id.retry)
        settle("a new nonce") { session.nonce != null }

        biometrics(true)
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Recreating while consent shows rebuilds the sheet. It fetches consent again and
        // reattaches onPositiveBtnClick, which the wait below checks before clicking.
        UXComponents.psa.startPSAEnrollment(controller.get(), "fcm-1", user.token, R.array.com_google_android_gms_fonts_certs, listener)
        screen<EnrollmentConsentFragment>(controller.get())
        controller.recreate()
        val activity = controller.get()
        var consent: EnrollmentConsentFragment? = null
        settle("consent fetched anew") {
            consent = sheet(activity).childFragmentManager.findFragmentById(R.id.frame_container) as? EnrollmentConsentFragment
            consent?.onPositiveBtnClick != null && consent?.view != null
        }
        click(consent!!, R.id.btn_yes)
        enterCode(screen(activity), enrol.outbox.last().code)
        settle("enrolment") { enrol.enrolledDevices.isNotEmpty() }
    }

    @Test
    fun programmeNotFoundReachesTheAppAsServiceUnavailable() {
        // Without a PSA programme for this UI key, the start fails on its own. The app is told
        // Service Unavailable and the sheet is hidden.
        enrol.psaProgrammes.remove(programme.uiKey)
        val activity = startEnrollment()
        settle("failure") { told.isNotEmpty() }
        assertEquals(listOf("failed: Service Unavailable"), told)
        assertFalse(sheet(activity).dialog!!.isShowing)
    }

    @Test
    fun getBiometricConfigMapsThe409Codes() {
        val repo = RetrofitPrivanorPSARepo(session)
        val config = {
            await { done -> repo.getBiometricConfig(result<BiometricConfigResponse>(done), true) }
        }
        // The same 409 status carries different codes: DEVICE_NOT_ENROLLED for an unenrolled
        // device and PROGRAMME_NOT_FOUND once the PSA programme is removed.
        assertEquals(409 to "DEVICE_NOT_ENROLLED", (config() as ErrorResponse).let { it.code to it.message })
        enrol.psaProgrammes.remove(programme.uiKey)
        assertEquals(409 to "PROGRAMME_NOT_FOUND", (config() as ErrorResponse).let { it.code to it.message })
    }

    @Test
    fun startEnrolmentMapsEachStatusToItsMessage() {
        // Answers the status and message pair for a failure, or the raw success result.
        val start = { uiKey: String, token: String, integrity: String ->
            val outcome = await { done ->
                RetrofitPrivanorPSARepo(session).startEnrolment(uiKey, token, integrity, DeviceInfo.info(), result<EnrolmentResponse?>(done))
            }
            (outcome as? ErrorResponse)?.let { it.code to it.message } ?: outcome
        }
        val integrity = session.playIntegrityToken
        assertTrue(start(programme.uiKey, user.token, integrity) is EnrolmentResponse)
        assertEquals(401 to "Unauthorized: Missing or Invalid Headers", start(programme.uiKey, "nobody", integrity))
        // With the base URL changed only for this call, the backend answers 403.
        assertEquals(403 to "Forbidden: Access Denied", startWithOrigin("https://elsewhere.example") { start(programme.uiKey, user.token, integrity) })
        user.phoneNumber = null
        // A direct repo caller with no phone number gets a 409 with the message mapped from the
        // status, not the snackbar text the consent screen shows.
        assertEquals(409 to "Conflict: Already Enrolled", start(programme.uiKey, user.token, integrity))
        assertEquals(404 to "Unexpected Error", start("ui-unknown", user.token, integrity))
    }

    // --- helpers ---

    private fun <T> startWithOrigin(origin: String, call: () -> T): T {
        // The previous base URL is restored in finally, so it is put back even when the call
        // throws.
        val kept = PRIVANOR_BASE_URL
        PRIVANOR_BASE_URL = origin
        return try { call() } finally { PRIVANOR_BASE_URL = kept }
    }

    private fun startEnrollment(): AppCompatActivity {
        // Biometrics are made available first, and the looper is idled after the start so the
        // sheet and its first screen get added.
        biometrics(true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        UXComponents.psa.startPSAEnrollment(activity, "fcm-1", user.token, R.array.com_google_android_gms_fonts_certs, listener)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun biometrics(available: Boolean) {
        // The shadow sets the answer to canAuthenticate and reports strong biometrics as the
        // authenticator type.
        val manager = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        manager.setCanAuthenticate(available)
        manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    /**
     * The cast fails the test if no sheet with this tag is present.
     */
    private fun sheet(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentByTag("UserConsentDialog") as UserConsentBottomSheet

    /** The screen the sheet shows once it is of type T and has its view. */
    private inline fun <reified T : Fragment> screen(activity: AppCompatActivity): T {
        var found: T? = null
        settle(T::class.java.simpleName) {
            found = sheet(activity).childFragmentManager.findFragmentById(R.id.frame_container) as? T
            found?.view != null
        }
        // settle only returns once found has a view, so found is non-null here.
        return found!!
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<TextView>(id).performClick()
        // Idling after the click runs what the click posted, including repo answers delivered on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterCode(otp: OTPFragment, code: String) {
        // The code goes into the segmented passcode field, and the OTP screen's confirm button
        // submits it.
        otp.requireView().findViewById<SecurePasscodeEditTextSegmented>(R.id.secureOTPField).setText(code)
        click(otp, R.id.btn_yes)
    }

    /** The text of the snackbar shown in the sheet, if any. */
    private fun snack(activity: AppCompatActivity): String? =
        sheet(activity).view?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Counts the sheet's onNegativeBtnClick calls from now on, still running the manager's. */
    private fun countDeclines(activity: AppCompatActivity): () -> Int {
        var count = 0
        val sheet = sheet(activity)
        val original = sheet.onNegativeBtnClick
        sheet.onNegativeBtnClick = { count++; original?.invoke() }
        // The returned function reads the count when called, so it reflects clicks made after
        // countDeclines.
        return { count }
    }

    private fun statusListener() = object : PrivanorPSAStatusListener {
        override fun onSuccess(isEnrolled: Boolean) { told += "success: $isEnrolled" }
        override fun onFailed(error: ErrorResponse) { told += "failed: ${error.message}" }
    }

    private fun verifyOtp(code: String): Any? = await { done ->
        UXComponents.psa.verifyOTP(context, user.token, code, object : PrivanorPSAVerifyOTPListener {
            override fun onSuccess(response: String) = done(response)
            override fun onFailed(error: ErrorResponse) = done(error)
        })
    }

    /**
     * Sends the fingerprint the session holds with the user token; the answer is either the code
     * or the ErrorResponse.
     */
    private fun linkingCode(): Any? = await { done ->
        UXComponents.psa.getLinkingCode(context, session.fingerPrint, user.token, object : PrivanorPSAListener {
            override fun onSuccess(message: String) = done(message)
            override fun onFailed(error: ErrorResponse) = done(error)
        })
    }

    /**
     * One generic adapter covers every repo call whose callback is PrivanorResult.
     */
    private fun <T> result(done: (Any?) -> Unit) = object : PrivanorResult<T, ErrorResponse> {
        override fun onSuccess(result: T?) = done(result)
        override fun onFailure(error: ErrorResponse) = done(error)
    }

    /** Starts a call and runs the main looper, where the PSA repo answers, until it has answered. */
    private fun await(start: ((Any?) -> Unit) -> Unit): Any? {
        val future = CompletableFuture<Any?>()
        start { future.complete(it) }
        settle("an answer") { future.isDone }
        // By now the future is complete, so get returns at once; unlike the other test class's
        // await, this one has no timeout of its own.
        return future.get()
    }
}
