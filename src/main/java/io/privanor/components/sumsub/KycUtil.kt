/*
 * Each call builds a fresh PrivanorRepo through repo, then wraps the caller's callback so that the
 * repo's answer is posted to the main looper rather than run on the thread that produced it.
 */
package io.privanor.components.sumsub

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.privanor.components.UXComponents
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.dto.sumsub.DocumentRequest
import io.privanor.components.data.dto.sumsub.TermsPageAPIResponse
import io.privanor.components.data.dto.sumsub.TermsPageRequest
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.utils.SessionUtil

/**
 * KYC calls of the library, reached as UXComponents.kyc. Requests carry the stored user token when
 * one is set, and every result is delivered on the main thread so screens can update from it.
 */
object KycUtil {

    private fun repo(context: Context, uiKey: String): PrivanorRepo {
        val token = SessionUtil(context).token
        // An empty or absent token selects the plain Retrofit instance, and checkNotNull then
        // throws IllegalStateException if UXComponents.retrofitInstance is null; any other token
        // gets an authenticated instance built for it.
        val retrofit = if (token.isNullOrEmpty()) {
            checkNotNull(UXComponents.retrofitInstance)
        } else {
            UXComponents.retrofitAuthInstance(token)
        }
        return PrivanorRepo(context, uiKey, retrofit.create(PrivanorApiService::class.java))
    }

    /**
     * Fetches the terms page: its texts and the documents to read. A failed request arrives as a
     * response with isError set and the mapped message.
     */
    fun getTermsPageContent(context: Context, uiKey: String, callback: (TermsPageAPIResponse) -> Unit) {
        // Posting happens even when the answer already arrives on the main thread, so the callback
        // always runs in a later message.
        repo(context, uiKey).getTermsPageContent(TermsPageRequest()) { response ->
            Handler(Looper.getMainLooper()).post { callback(response) }
        }
    }

    /**
     * Sends the names of the accepted documents for this device; the callback learns whether the
     * backend took them.
     */
    fun acceptTermsAndConditions(
        context: Context,
        documentRequest: DocumentRequest,
        uiKey: String,
        termsAcceptedCallback: TermsAcceptedCallback,
    ) {
        // accepted is handed on unchanged; only the thread is switched.
        repo(context, uiKey).setTermsAcceptedStatus(documentRequest) { accepted ->
            Handler(Looper.getMainLooper()).post { termsAcceptedCallback.onTermsAccepted(accepted) }
        }
    }
}
