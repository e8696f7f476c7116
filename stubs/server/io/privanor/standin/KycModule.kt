/*
 * Stand-in for the Privanor backend's KYC endpoints (kyi/params and kyi/terms_and_conditions under
 * /app/secure/api/session): each programme's terms page and documents (served as generated PDFs),
 * the documents each device accepted, and the KYI parameters set per user and reference.
 */
package io.privanor.standin

import io.privanor.standin.StandInBackend.Programme
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class KycModule(private val backend: StandInBackend) : StandInBackend.Module {

    class TermsDocument(val id: String, val name: String, val text: String)

    /** A programme's terms page in one language: its texts by field name and its documents. */
    class TermsPage(val language: String, val content: Map<String, String>, val documents: List<TermsDocument>)

    class KyiParams(
        val identityType: String,
        val externalUserId: String,
        val verificationFlow: String,
        val accessToken: String,
        val kycProviderKey: String,
    )

    /** Terms page by programme UI key. */
    val terms = ConcurrentHashMap<String, TermsPage>()

    /** Accepted document names by programme UI key, then by device id. */
    val accepted = ConcurrentHashMap<String, MutableMap<String, Set<String>>>()

    /** The device each user last accepted the terms from, by bearer token. */
    private val deviceOfUser = ConcurrentHashMap<String, String>()

    /** KYI parameters by "userId/reference". */
    val kyi = ConcurrentHashMap<String, KyiParams>()

    /** Gives a programme its terms page; documents are (name, text) pairs. */
    fun setTerms(
        programme: Programme,
        documents: List<Pair<String, String>>,
        language: String = "EN",
        content: Map<String, String> = mapOf(
            "heading" to "Terms & Conditions of ${programme.name}",
            "step1" to "Read each document:",
            "downloadLinkText" to "Read",
            "step2" to "Accept them:",
            "termsAcceptance" to "I have read and accept the documents above",
            "buttonText" to "Next",
            "done" to "Done",
        ),
    ): TermsPage = TermsPage(language, content, documents.map { TermsDocument(backend.newId(8), it.first, it.second) })
        .also { terms[programme.uiKey] = it }

    override fun handle(request: RecordedRequest, path: String): MockResponse? {
        Regex("/standin/kyc/([^/]+)/([^/]+)\\.pdf").matchEntire(path)?.let { m ->
            val document = terms[m.groupValues[1]]?.documents?.firstOrNull { it.id == m.groupValues[2] }
                ?: return backend.error(404, "No such document")
            return MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf(document.text)))
        }
        if (!path.startsWith("/app/secure/api/session/kyi/")) return null
        val programme = backend.programmeOf(request) ?: return backend.error(400, validation = "programme-key is not valid")
        val segments = path.removePrefix("/app/secure/api/session/kyi/").split("/")
        if (segments == listOf("terms_and_conditions", "get")) return termsPage(request, programme)
        val user = backend.userOf(request)?.takeIf { it.programme == programme } ?: return backend.error(401)
        return when {
            segments == listOf("terms_and_conditions", "accept") -> {
                val body = backend.bodyJson(request)
                val deviceId = body.get("deviceId")?.asString ?: return backend.error(400, validation = "deviceId is required")
                val names = body.getAsJsonArray("documents")?.map { it.asJsonObject.get("name").asString }.orEmpty()
                val known = terms[programme.uiKey]?.documents?.map { it.name }.orEmpty()
                if (names.isEmpty() || !known.containsAll(names)) return backend.error(400, validation = "documents: unknown $names")
                val byDevice = accepted.getOrPut(programme.uiKey) { ConcurrentHashMap() }
                byDevice[deviceId] = byDevice[deviceId].orEmpty() + names
                deviceOfUser[user.token] = deviceId
                MockResponse().setResponseCode(204)
            }
            segments == listOf("terms_and_conditions", "check") -> {
                val names = terms[programme.uiKey]?.documents?.map { it.name }.orEmpty()
                val done = deviceOfUser[user.token]?.let { accepted[programme.uiKey]?.get(it) }.orEmpty()
                backend.ok(mapOf("accepted" to (names.isNotEmpty() && done.containsAll(names))))
            }
            segments.size == 3 && segments[0] == "params" -> kyiParams(request, user, segments[1], segments[2])
            else -> null
        }
    }

    private fun termsPage(request: RecordedRequest, programme: Programme): MockResponse {
        val language = backend.bodyJson(request).get("language")?.asString ?: "EN"
        val page = terms[programme.uiKey]?.takeIf { it.language.equals(language, ignoreCase = true) }
            ?: return backend.error(404, "No terms and conditions for $language")
        val documents = page.documents.map {
            mapOf("name" to it.name, "url" to "${backend.baseUrl}standin/kyc/${programme.uiKey}/${it.id}.pdf")
        }
        return backend.ok(mapOf("content" to page.content, "documents" to documents))
    }

    private fun kyiParams(request: RecordedRequest, user: StandInBackend.User, reference: String, action: String): MockResponse? {
        val key = "${user.id}/$reference"
        return when (action) {
            "set" -> {
                val hasAddress = backend.bodyJson(request).get("idDocumentHasAddress")?.asString
                if (hasAddress != "TRUE" && hasAddress != "FALSE") {
                    return backend.error(400, validation = "idDocumentHasAddress must be TRUE or FALSE")
                }
                // Without an address on the ID document the flow also asks for a proof of address.
                val flow = if (hasAddress == "TRUE") "id-document" else "id-document-and-proof-of-address"
                val params = KyiParams("INDIVIDUAL", user.id, flow, backend.newId(), "sumsub")
                kyi[key] = params
                backend.ok(mapOf("params" to params))
            }
            "get" -> kyi[key]?.let { backend.ok(mapOf("params" to it)) } ?: backend.error(404, "Unknown reference")
            "state" -> {
                val required = kyi[key] == null
                backend.ok(mapOf("kycInputRequired" to required, "askIdDocumentHasAddress" to required))
            }
            else -> null
        }
    }

    /** A one-page PDF showing the text, with a correct cross-reference table. */
    private fun pdf(text: String): ByteArray {
        val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val stream = "BT /F1 12 Tf 72 720 Td ($escaped) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R " +
                "/Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}
