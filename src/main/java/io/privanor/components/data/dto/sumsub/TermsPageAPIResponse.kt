/*
 * Bundles terms content and documents, or an error flag with a message; isError defaults to false.
 */
package io.privanor.components.data.dto.sumsub

import androidx.annotation.Keep

@Keep
data class TermsPageAPIResponse (
    val content: Content? = null,
    val documents: List<Document>? = null,
    val isError: Boolean = false,
    val errorMessage: String? = null)
