/*
 * Runs the terms step of a KYC flow: it fetches page text and a document list with the session's
 * UI key, lets the user open each document, then sends an acceptance request naming the documents
 * and broadcasts the outcome. onCreate binds views, starts the fetch and wires the Next control.
 * The fetch callback fills the labels and builds TermsAdapter, which holds each document's read
 * flag. onPdfRead, the PdfViewerListener callback, marks documents read and unlocks the acceptance
 * step, and the checkbox then gates Next. The tick and read flags are kept across recreation
 * through the saved-state bundle, with documentsReadState carrying the flags until the adapter
 * exists.
 */
package io.privanor.components.sumsub

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.privanor.components.R
import io.privanor.components.data.dto.sumsub.ButtonText
import io.privanor.components.data.dto.sumsub.Document
import io.privanor.components.data.dto.sumsub.DocumentNamesRequest
import io.privanor.components.data.dto.sumsub.DocumentRequest
import io.privanor.components.data.dto.sumsub.TermsPageAPIResponse
import io.privanor.components.utils.SessionUtil

/**
 * Activity for displaying and handling Terms and Conditions in a KYC process.
 */
class TermsConditionsActivity : AppCompatActivity(), PdfViewerBottomSheetFragment.PdfViewerListener {

    private lateinit var progressBar: ProgressBar
    private lateinit var tvTitle: TextView
    private lateinit var tvStep1Description: TextView
    private lateinit var termsList: RecyclerView
    private lateinit var tvStep2Description: TextView
    private lateinit var tvNextText: TextView
    private lateinit var checkBoxAccept: CheckBox
    private lateinit var btnNextLayout: LinearLayout
    /**
     * Set only by setupRecyclerView once a non-empty document list arrives; reading a lateinit
     * before that throws, which is why onSaveInstanceState checks isInitialized first.
     */
    private lateinit var termsAdapter: TermsAdapter
    /**
     * Bound to the step2Layout view; onPdfRead shows it at half opacity until every document is
     * read.
     */
    private lateinit var acceptTermsLayout: LinearLayout
    private lateinit var step1Layout: LinearLayout
    private lateinit var imgArrow: ImageView

    /**
     * Read flags saved before a recreation. The fetch creates the adapter only after the state is
     * restored, so setupRecyclerView applies them.
     */
    private var documentsReadState: BooleanArray? = null

    companion object {
        /**
         * Action and boolean extra of the broadcast sent after an acceptance attempt, carrying
         * true on success and false on failure.
         */
        const val ACTION_TERMS_ACCEPTED = "com.privanor.ACTION_TERMS_ACCEPTED"
        const val EXTRA_TERMS_ACCEPTED = "TERMS_ACCEPTED"
    }

    /**
     * Sends a broadcast indicating whether the terms were accepted or not.
     *
     * @param isAccepted Boolean indicating if the terms were accepted.
     */
    internal fun sendTermsAcceptedBroadcast(isAccepted: Boolean) {
        val intent = Intent(ACTION_TERMS_ACCEPTED).apply {
            putExtra(EXTRA_TERMS_ACCEPTED, isAccepted)
        }
        // Sent on both outcomes of the acceptance request, so receivers learn of failures as well
        // as successes.
        sendBroadcast(intent)
    }

    /**
     * Initializes the views and sets up the UI interactions.
     */
    private fun initViews() {
        progressBar = findViewById(R.id.progressBar1)
        tvTitle = findViewById(R.id.tvTitle)
        tvStep1Description = findViewById(R.id.tvStep1Description)
        termsList = findViewById(R.id.termsList)
        step1Layout = findViewById(R.id.step1Layout)
        tvStep2Description = findViewById(R.id.tvStep2Description)
        checkBoxAccept = findViewById(R.id.checkBoxAccept)
        btnNextLayout = findViewById(R.id.btnNextContainer)
        acceptTermsLayout = findViewById(R.id.step2Layout)
        tvNextText = findViewById(R.id.tvNextText)
        imgArrow = findViewById(R.id.imgArrow)
        // A tick only sticks once the adapter reports every document read; ticking early is undone
        // at once and Next stays disabled, while unticking always disables Next.
        checkBoxAccept.setOnClickListener {
            if (!checkBoxAccept.isChecked) {
                disableNextButton()
            } else {
                if (termsAdapter.areAllDocumentsRead()) {
                    enableNextButton()
                } else {
                    checkBoxAccept.isChecked = false
                    disableNextButton()
                }
            }
        }
        // In this class enableNextButton is called only from the checkbox listener, so Next starts
        // and stays disabled until a valid tick.
        disableNextButton()
    }

    /**
     * Handles the response from the Terms and Conditions API call.
     *
     * @param response The API response containing terms and conditions information.
     */
    private fun handleTermsPageResponse(response: TermsPageAPIResponse) {
        // Used when the response has no content block or lacks a label, so the adapter still gets
        // button labels.
        var buttonTextResponse = ButtonText("Read", "Done")
        // Each missing field falls back to a fixed English default; for example a content block
        // with downloadLinkText null and done "Agree" gives ButtonText("Read", "Agree").
        response.content?.let {
            tvTitle.text = it.heading ?: "Terms & Conditions"
            tvStep1Description.text = it.step1 ?: "Read the following terms and conditions:"
            tvStep2Description.text = it.step2 ?: "Accept the terms and conditions"
            checkBoxAccept.text =
                it.termsAcceptance ?: "I have read and accept the terms and conditions"
            // Kotlin's uppercase() is locale-invariant, so "next step" becomes "NEXT STEP"
            // whatever the device locale.
            tvNextText.text = it.buttonText?.uppercase() ?: "NEXT"
            buttonTextResponse = ButtonText(
                readButtonText = response.content.downloadLinkText ?: buttonTextResponse.readButtonText,
                acceptButtonText = response.content.done ?: buttonTextResponse.acceptButtonText,
            )
        }
        response.documents?.let { setupRecyclerView(it, buttonTextResponse) }
        // Run after setup so a freshly built list starts with Next disabled, even if the checkbox
        // was restored as ticked.
        disableNextButton()
    }

    /**
     * Fetches the terms and conditions from the API.
     */
    private fun fetchTermsAndConditions() {
        // A missing UI key ends the screen with an exception rather than a toast, before any
        // loading state is shown.
        val uiKey = SessionUtil(this).uiKey
            ?: throw RuntimeException("Invalid UI Key")

        showLoadingState()
        // An error-free response with a null or empty document list is also treated as a failure,
        // since there would be nothing to read or accept.
        KycUtil.getTermsPageContent(this, uiKey) { response ->
            if (!response.isError) {
                if (!response.documents.isNullOrEmpty()) {
                    hideLoadingState()
                    handleTermsPageResponse(response)
                } else {
                    showErrorAndCloseActivity(
                        "An error has occurred. Please try again later",
                    )
                }
            } else {
                // Falls back to the generic message when the server sends none; both failure paths
                // toast and finish the activity.
                val errorMessage = response.errorMessage
                    ?: "An error has occurred. Please try again later"
                showErrorAndCloseActivity(errorMessage)
            }
        }
    }

    /**
     * Sets up the RecyclerView with the terms documents.
     *
     * @param documents List of documents related to the terms and conditions.
     */
    private fun setupRecyclerView(documents: List<Document>, buttonTextResponse: ButtonText) {
        // The third argument is an empty lambda. Saved flags are copied onto the Document objects
        // after the adapter is built, so a saved [true, false] marks the first document read and
        // the second unread before the list is attached.
        termsAdapter = TermsAdapter(
            termsList = documents,
            buttonText = buttonTextResponse,
            { },
            fragmentManager = supportFragmentManager,
        )
        // Read flags are restored by position, so the saved array must line up with the document
        // order.
        documentsReadState?.forEachIndexed { index, isRead -> documents[index].isRead = isRead }
        termsList.layoutManager = LinearLayoutManager(this)
        termsList.adapter = termsAdapter
        // Disables Next at the view level only; the gray colours come from disableNextButton,
        // which the caller runs afterwards.
        btnNextLayout.isEnabled = false
    }

    /**
     * Shows an error message and closes the activity.
     *
     * @param errorMessage The error message to display.
     */
    private fun showErrorAndCloseActivity(errorMessage: String?) {
        // finish() runs right after the toast is queued, and the toast still shows once the
        // activity is gone.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Shows the loading state by displaying a progress bar.
     */
    private fun showLoadingState() {
        // Hides every content group while a request is in flight, so neither the checkbox nor Next
        // can be used; hideLoadingState shows exactly the same views again.
        progressBar.visibility = View.VISIBLE
        tvTitle.visibility = View.GONE
        termsList.visibility = View.GONE
        checkBoxAccept.visibility = View.GONE
        btnNextLayout.visibility = View.GONE
        btnNextLayout.visibility = View.GONE
        step1Layout.visibility = View.GONE
        acceptTermsLayout.visibility = View.GONE
    }

    /**
     * Hides the loading state and shows the main content.
     */
    internal fun hideLoadingState() {
        // Called when the page content arrives, when acceptance fails and when Next is clicked
        // unticked.
        progressBar.visibility = View.GONE
        tvTitle.visibility = View.VISIBLE
        termsList.visibility = View.VISIBLE
        checkBoxAccept.visibility = View.VISIBLE
        btnNextLayout.visibility = View.VISIBLE
        step1Layout.visibility = View.VISIBLE
        acceptTermsLayout.visibility = View.VISIBLE
    }

    /**
     * Views must be bound before the fetch, since the fetch shows the loading state and its
     * callback writes into those views.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_conditions)

        initViews()
        fetchTermsAndConditions()

        // Next sends the names of all adapter documents with the device fingerprint; a document
        // with a null name is left out, so names ["A", null, "B"] yield two entries.
        btnNextLayout.setOnClickListener {
            if (checkBoxAccept.isChecked) {
                val documentNamesRequest =
                    termsAdapter.getDocuments().mapNotNull { DocumentNamesRequest(it.name ?: return@mapNotNull null) }
                val request =
                    DocumentRequest(
                        documents = documentNamesRequest,
                        deviceId = SessionUtil(this).fingerPrint,
                        deviceType = "Android",
                    )

                // Hiding the content here keeps Next from being pressed again until the callback
                // answers.
                showLoadingState()

                val uiKey = SessionUtil(this).uiKey
                    ?: throw RuntimeException("Invalid UI Key")

                KycUtil.acceptTermsAndConditions(
                    this,
                    request,
                    uiKey,
                    object : TermsAcceptedCallback {
                        override fun onTermsAccepted(success: Boolean) {
                            // On success the activity closes; on failure it stays open and the
                            // content is shown again so the user can retry.
                            if (success) {
                                Toast.makeText(
                                    this@TermsConditionsActivity,
                                    "Terms and conditions accepted!",
                                    Toast.LENGTH_SHORT,
                                ).show()
                                sendTermsAcceptedBroadcast(true)
                                finish()
                            } else {
                                sendTermsAcceptedBroadcast(false)
                                hideLoadingState()
                                Toast.makeText(
                                    this@TermsConditionsActivity,
                                    "Failed to accept terms and conditions.",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    },
                )
            } else {
                hideLoadingState()
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved so that a recreated activity keeps both the tick and each document's read flag.
        // While the terms are still loading there is no adapter yet; restored flags not applied
        // so far are kept.
        outState.putBoolean("isTermsAccepted", checkBoxAccept.isChecked)
        outState.putBooleanArray(
            "documentsReadState",
            if (::termsAdapter.isInitialized) termsAdapter.getDocuments().map { it.isRead }.toBooleanArray()
            else documentsReadState,
        )
    }

    /**
     * Runs after onCreate, so the checkbox is already bound; it is ticked directly, but Next stays
     * disabled until the checkbox is clicked into a ticked state again.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        checkBoxAccept.isChecked = savedInstanceState.getBoolean("isTermsAccepted", false)
        documentsReadState = savedInstanceState.getBooleanArray("documentsReadState")
    }

    /**
     * Flags the document matching the URL. The acceptance step becomes fully opaque and the
     * checkbox is enabled only once no document remains unread; otherwise the step stays at half
     * opacity.
     */
    override fun onPdfRead(url: String) {
        termsAdapter.markDocumentAsRead(url)

        if (termsAdapter.areAllDocumentsRead()) {
            acceptTermsLayout.alpha = 1F
            checkBoxAccept.isEnabled = true
        } else {
            acceptTermsLayout.alpha = 0.5F
        }
    }

    /**
     * Colours text and arrow white so the control's look tracks its enabled state;
     * disableNextButton grays both again.
     */
    fun enableNextButton() {
        btnNextLayout.isEnabled = true
        tvNextText.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        imgArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white))
    }

    fun disableNextButton() {
        btnNextLayout.isEnabled = false
        tvNextText.setTextColor(
            ContextCompat.getColor(
                this,
                android.R.color.darker_gray,
            ),
        )
        imgArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.darker_gray))
    }
}
