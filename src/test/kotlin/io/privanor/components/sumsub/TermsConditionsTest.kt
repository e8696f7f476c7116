/*
 * Robolectric tests drive the terms-and-conditions screen, its PDF viewer sheet, the repo's KYI
 * and terms-status calls, and the Sumsub theme mapping, all against a local backend served through
 * OkHttp's MockWebServer. Before every test, setUp builds a programme with two terms documents and
 * one user, sends the SDK's requests to the backend URL, and waits for the user token to be
 * associated. It also registers a receiver that records the accepted flag of each terms broadcast.
 * Screen tests launch the activity, wait for both rows, open each document with read, and then
 * check the box, the Next button, the broadcasts, the toasts and the backend's recorded
 * acceptances. tearDown shuts the backend down after each test.
 */
package io.privanor.components.sumsub

import io.privanor.components.settle
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sumsub.sns.core.theme.SNSColorElement
import com.sumsub.sns.core.theme.SNSMetricElement
import com.sumsub.sns.core.theme.SNSTypographyElement
import io.privanor.components.OnAssociateListener
import io.privanor.components.OnKycAccessTokenListener
import io.privanor.components.R
import io.privanor.components.UXComponents
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.dto.sumsub.DocumentNamesRequest
import io.privanor.components.data.dto.sumsub.DocumentRequest
import io.privanor.components.data.dto.sumsub.SumsubGetKyiResponse
import io.privanor.components.data.dto.sumsub.SumsubKyiStateRes
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.sumsub.data.PrivanorSNSColor
import io.privanor.components.sumsub.data.PrivanorSNSColorElement
import io.privanor.components.sumsub.data.PrivanorSNSFont
import io.privanor.components.sumsub.data.PrivanorSNSMetricElement
import io.privanor.components.sumsub.data.PrivanorSNSTheme
import io.privanor.components.sumsub.data.PrivanorSNSTypographyElement
import io.privanor.components.utils.ENV
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil
import io.privanor.standin.CoreModule
import io.privanor.standin.KycModule
import io.privanor.standin.ShadowPdfRenderer
import io.privanor.standin.StandInBackend
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The PDF renderer shadows let the viewer sheet render pages under Robolectric, and read expects
 * exactly one page per document from them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class TermsConditionsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend()
    private val kyc = KycModule(backend)
    private lateinit var programme: StandInBackend.Programme
    private lateinit var user: StandInBackend.User
    /**
     * Holds the accepted extra of every terms broadcast in arrival order; tests compare the whole
     * list, so each accept attempt must broadcast exactly once.
     */
    private val broadcasts = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        // CoreModule and the KYC module are installed before start, and baseUrl is read only
        // afterwards, when SANDBOX is repointed.
        backend.install(CoreModule(backend)).install(kyc).start()
        programme = backend.addProgramme("ui-kyc", "Acme")
        user = backend.addUser(programme, "ann@example.com", "pw")
        // Two documents are configured, which is why loaded waits for an item count of 2 and the
        // tests read rows 0 and 1.
        kyc.setTerms(programme, listOf("Privacy Policy" to "We keep your data safe.", "Terms of Use" to "Be nice."))
        // The SANDBOX environment's value is replaced before initialize, so every SDK request goes
        // to the local backend.
        ENV.SANDBOX.value = backend.baseUrl
        UXComponents.initialize(context, ENV.SANDBOX, programme.uiKey)
        // The latch counts down on both success and failure, so the assert below only proves that
        // an answer came within 5 seconds.
        val associated = CountDownLatch(1)
        UXComponents.setUserToken(context, user.token, object : OnAssociateListener {
            override fun onAssociateComplete() = associated.countDown()
            override fun onAssociateFailed(error: ErrorResponse) = associated.countDown()
        })
        assertTrue(associated.await(5, TimeUnit.SECONDS))
        // A broadcast without the extra is recorded as false, the same as an explicit refusal.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                broadcasts += intent.getBooleanExtra(TermsConditionsActivity.EXTRA_TERMS_ACCEPTED, false)
            }
        }, IntentFilter(TermsConditionsActivity.ACTION_TERMS_ACCEPTED), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * setup() runs the activity through its creation and resume, but the terms load
     * asynchronously, so callers still wait for the rows.
     */
    private fun launch(): ActivityController<TermsConditionsActivity> =
        Robolectric.buildActivity(TermsConditionsActivity::class.java, Intent(context, TermsConditionsActivity::class.java)).setup()

    private fun TermsConditionsActivity.list() = findViewById<RecyclerView>(R.id.termsList)
    private fun TermsConditionsActivity.box() = findViewById<CheckBox>(R.id.checkBoxAccept)
    private fun TermsConditionsActivity.next() = findViewById<View>(R.id.btnNextContainer)

    /**
     * Waiting for both the adapter count and the attached child count matters because read and the
     * assertions use getChildAt, which sees only laid-out rows.
     */
    private fun loaded(): TermsConditionsActivity = launch().get().also { activity ->
        settle("terms page") { activity.list().adapter?.itemCount == 2 && activity.list().childCount == 2 }
    }

    /** Opens document [index] in the viewer sheet and presses Done once its pages are shown. */
    private fun read(activity: TermsConditionsActivity, index: Int) {
        // The index is a child position, which matches the document order only because both rows
        // are attached with no scrolling.
        val row = activity.list().getChildAt(index)
        // checkedPerformClick fails the test if the button isn't shown and enabled, unlike a plain
        // performClick.
        shadowOf(row.findViewById<Button>(R.id.btnReadDocument)).checkedPerformClick()
        settle("viewer") { activity.supportFragmentManager.findFragmentByTag(PdfViewerBottomSheetFragment.TAG) != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag(PdfViewerBottomSheetFragment.TAG) as PdfViewerBottomSheetFragment
        val done = sheet.requireView().findViewById<Button>(R.id.btnPdfDone)
        // Done becomes enabled only once the pages are shown, so this wait marks the end of
        // rendering.
        settle("pages") { done.isEnabled }
        assertEquals(1, sheet.requireView().findViewById<android.widget.LinearLayout>(R.id.pdfPages).childCount)
        shadowOf(done).checkedPerformClick()
        // Waiting for the fragment to be removed keeps the next read from finding the previous
        // sheet by its tag.
        settle("sheet closed") { activity.supportFragmentManager.findFragmentByTag(PdfViewerBottomSheetFragment.TAG) == null }
    }

    @Test
    fun readingAllDocumentsAndAcceptingSendsTheNamesBroadcastsAndFinishes() {
        val activity = loaded()
        // The title is built from the programme name given in setUp.
        assertEquals("Terms & Conditions of Acme", activity.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("NEXT", activity.findViewById<TextView>(R.id.tvNextText).text)
        read(activity, 0)
        read(activity, 1)
        // A document that has been read shows Done on its button; the test checks the first row
        // after both have been read.
        assertEquals("Done", activity.list().getChildAt(0).findViewById<Button>(R.id.btnReadDocument).text)

        shadowOf(activity.box()).checkedPerformClick()
        assertTrue(activity.box().isChecked && activity.next().isEnabled)
        shadowOf(activity.next()).checkedPerformClick()
        // The screen finishes only after a successful accept, so isFinishing marks the end of the
        // round trip.
        settle("accept") { activity.isFinishing }

        assertEquals(listOf(true), broadcasts)
        val device = SessionUtil(context).fingerPrint
        // Acceptances are keyed by UI key and then by device fingerprint, and the set must hold
        // both document names.
        assertEquals(setOf("Privacy Policy", "Terms of Use"), kyc.accepted[programme.uiKey]?.get(device))
    }

    @Test
    fun theBoxIsRefusedAndNextStaysDisabledUntilEveryDocumentIsRead() {
        val activity = loaded()
        assertFalse(activity.next().isEnabled)
        shadowOf(activity.box()).checkedPerformClick()
        // With no document read, clicking the box leaves it unchecked, and Next stays disabled.
        assertFalse(activity.box().isChecked || activity.next().isEnabled)

        read(activity, 0)
        shadowOf(activity.box()).checkedPerformClick()
        assertFalse(activity.box().isChecked || activity.next().isEnabled)
        // A click reaching Next anyway sends nothing while the box is unchecked.
        activity.next().performClick()
        // Idling the main looper runs any work the click posted before the empty-acceptances
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kyc.accepted.isEmpty())

        read(activity, 1)
        shadowOf(activity.box()).checkedPerformClick()
        assertTrue(activity.box().isChecked && activity.next().isEnabled)
        // Unchecking the box disables Next again even though every document is read.
        shadowOf(activity.box()).checkedPerformClick()
        assertFalse(activity.next().isEnabled)
    }

    @Test
    fun aRefusedAcceptBroadcastsFalseAndStays() {
        val activity = loaded()
        read(activity, 0)
        read(activity, 1)
        shadowOf(activity.box()).checkedPerformClick()
        // Removing the token from the backend's users makes the accept request fail, which leads
        // to the false broadcast, a toast, and the screen staying open with Next visible.
        backend.users.remove(user.token)
        shadowOf(activity.next()).checkedPerformClick()
        settle("refusal") { broadcasts.isNotEmpty() }

        assertEquals(listOf(false), broadcasts)
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.next().visibility)
        assertEquals("Failed to accept terms and conditions.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anErrorPageOrNoDocumentsShowsTheMessageAndCloses() {
        // An unknown UI key makes the terms request fail; the backend's message is shown as a
        // toast, and the screen closes.
        SessionUtil(context).setUIKey("unknown-programme")
        val refused = launch().get()
        settle("error page") { refused.isFinishing }
        assertEquals("Invalid UI Key", ShadowToast.getTextOfLatestToast())

        // The UI key is stored by SessionUtil, so it is restored before the second launch.
        SessionUtil(context).setUIKey(programme.uiKey)
        // An empty document list closes the screen with the generic error message instead of
        // showing an empty page.
        kyc.setTerms(programme, emptyList())
        val empty = launch().get()
        settle("empty page") { empty.isFinishing }
        assertEquals("An error has occurred. Please try again later", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rotatingKeepsTheReadDocumentsWhetherOrNotTheTermsHaveLoaded() {
        val controller = launch()
        settle("terms page") { controller.get().list().childCount == 2 }
        read(controller.get(), 0)
        // Answers are held, so each new screen restores and saves its state before its terms arrive.
        val held = CountDownLatch(1)
        backend.server.dispatcher = object : Dispatcher() {
            // The response is built at once, but its delivery is held for up to 5 seconds or until
            // held is counted down.
            override fun dispatch(request: RecordedRequest): MockResponse = backend.dispatch(request).also { held.await(5, TimeUnit.SECONDS) }
        }
        // Both recreations happen while the terms request is held, so the second screen saves
        // state that it restored and never rendered.
        controller.recreate()
        controller.recreate()
        held.countDown()

        val activity = controller.get()
        settle("terms page again") { activity.list().childCount == 2 }
        val buttons = (0..1).map { activity.list().getChildAt(it).findViewById<Button>(R.id.btnReadDocument).text }
        // Only the first document was read before the recreations, so Done and Read prove that the
        // read state survived both.
        assertEquals(listOf("Done", "Read"), buttons)
    }

    /** Waits for one repo answer (repo callbacks run on OkHttp's threads). */
    private fun <T> await(call: (OnKycAccessTokenListener<T>) -> Unit): Pair<T?, ErrorResponse?> {
        val latch = CountDownLatch(1)
        var answer: Pair<T?, ErrorResponse?> = null to null
        call(object : OnKycAccessTokenListener<T> {
            override fun onAccessTokenRcvComplete(result: T?) = answer(result to null)
            override fun onAccessTokenRcvFailed(error: ErrorResponse) = answer(null to error)
            private fun answer(value: Pair<T?, ErrorResponse?>) {
                answer = value
                latch.countDown()
            }
        })
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        return answer
    }

    @Test
    fun kyiCallsAndTermsStatusReturnTheStandInsState() {
        // The repo uses a Retrofit service authorised with the user's token and scoped to this
        // programme's UI key.
        val repo = PrivanorRepo(context, programme.uiKey, UXComponents.retrofitAuthInstance(user.token).create(PrivanorApiService::class.java))
        fun accepted(): Boolean? {
            val latch = CountDownLatch(1)
            var value: Boolean? = null
            repo.getTermsAndConditionsStatus { value = it.accepted; latch.countDown() }
            assertTrue(latch.await(5, TimeUnit.SECONDS))
            return value
        }

        // Input is required for ref-1 before any reference or KYI exists.
        assertEquals(true, await<SumsubKyiStateRes> { repo.getKYIStates("ref-1", it) }.first?.kycInputRequired)
        assertNotNull(await<String> { repo.setKYIReference("ref-1", false, it) }.first)
        val params = await<SumsubGetKyiResponse> { repo.getKYI("ref-1", it) }.first?.params
        assertEquals(user.id, params?.externalUserId)
        assertEquals("id-document-and-proof-of-address", params?.verificationFlow)
        // The access token handed out must be the one the backend stored under the key made of the
        // user id and the reference.
        assertEquals(kyc.kyi["${user.id}/ref-1"]?.accessToken, params?.accessToken)
        // After the reference is set and the KYI is fetched, input is no longer required for
        // ref-1.
        assertEquals(false, await<SumsubKyiStateRes> { repo.getKYIStates("ref-1", it) }.first?.kycInputRequired)
        // A reference that was never set yields an error with code 404 and no result.
        assertEquals(404, await<SumsubGetKyiResponse> { repo.getKYI("ref-2", it) }.second?.code)

        assertEquals(false, accepted())
        val sent = CountDownLatch(1)
        val request = DocumentRequest(
            listOf(DocumentNamesRequest("Privacy Policy"), DocumentNamesRequest("Terms of Use")),
            SessionUtil(context).fingerPrint, "Android",
        )
        // The callback counts down on success and on failure alike, so the status check below is
        // what proves acceptance.
        KycUtil.acceptTermsAndConditions(context, request, programme.uiKey, object : TermsAcceptedCallback {
            override fun onTermsAccepted(success: Boolean) = sent.countDown()
        })
        settle("accept") { sent.count == 0L }
        assertEquals(true, accepted())
        // A refused check still answers, with the status unknown.
        backend.users.remove(user.token)
        assertNull(accepted())
    }

    @Test
    fun snsThemeMapsEveryElementByName() {
        // Light and dark colours are given distinct values so that a swapped pair would fail the
        // check below.
        val color = PrivanorSNSColor(0xFF112233.toInt(), 0xFF445566.toInt())
        val font = PrivanorSNSFont(Typeface.MONOSPACE, 18)
        val theme = PrivanorSNSTheme(
            PrivanorSNSColorElement.values().associateWith { color },
            PrivanorSNSTypographyElement.values().associateWith { font },
            PrivanorSNSMetricElement.values().associateWith { it.ordinal * 2f },
        )

        // The lists are compared in order, so getColors must keep the declaration order and map
        // each element to the Sumsub element with the same name.
        assertEquals(PrivanorSNSColorElement.values().map { it.name }, theme.getColors().keys.map { it.name })
        val primary = theme.getColors().getValue(SNSColorElement.PRIMARY_BUTTON_BACKGROUND)
        assertEquals(color.light to color.dark, primary.light to primary.dark)
        assertEquals(PrivanorSNSTypographyElement.values().size, theme.getFonts().size)
        val headline = theme.getFonts().getValue(SNSTypographyElement.HEADLINE1)
        // The typeface and the size in sp must pass through unchanged.
        assertEquals(Typeface.MONOSPACE to 18, headline.typeface to headline.sizeSp)
        assertEquals(PrivanorSNSMetricElement.values().size, theme.getMetrics().size)
        assertEquals(PrivanorSNSMetricElement.BUTTON_HEIGHT.ordinal * 2f, theme.getMetrics()[SNSMetricElement.BUTTON_HEIGHT])
    }
}
