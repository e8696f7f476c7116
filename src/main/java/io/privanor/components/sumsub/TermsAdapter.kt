/*
 * Binds each Document to a row whose button label follows its isRead flag. A click records the
 * opening and shows the PDF viewer with the accept text as its Done label. The read state lives on
 * the Document objects themselves, so markDocumentAsRead changes the same list that getDocuments
 * returns.
 */
package io.privanor.components.sumsub

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import io.privanor.components.R
import io.privanor.components.data.dto.sumsub.ButtonText
import io.privanor.components.data.dto.sumsub.Document

/**
 * Lists the terms documents, each with a button that opens it in PdfViewerBottomSheetFragment. A
 * document counts as read once the viewer reports it (markDocumentAsRead); its button then shows
 * the accept text.
 */
class TermsAdapter(
    private val termsList: List<Document>,
    private val buttonText: ButtonText,
    private val onDocumentOpened: (Document) -> Unit,
    private val fragmentManager: FragmentManager,
) : RecyclerView.Adapter<TermsAdapter.TermsViewHolder>() {

    class TermsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDocumentName: TextView = view.findViewById(R.id.tvDocumentName)
        val btnRead: Button = view.findViewById(R.id.btnReadDocument)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TermsViewHolder =
        TermsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_terms_document, parent, false))

    override fun onBindViewHolder(holder: TermsViewHolder, position: Int) {
        val document = termsList[position]
        holder.tvDocumentName.text = document.name
        holder.btnRead.text = if (document.isRead) buttonText.acceptButtonText else buttonText.readButtonText
        // A document without a URL cannot be opened, so it can never be read.
        holder.btnRead.isEnabled = document.url != null
        // Set on every bind because rows are recycled; the url guard backs up the disabled state.
        holder.btnRead.setOnClickListener {
            val url = document.url ?: return@setOnClickListener
            // The caller hears about the opening before the viewer is shown.
            onDocumentOpened(document)
            PdfViewerBottomSheetFragment.newInstance(url, buttonText.acceptButtonText)
                .show(fragmentManager, PdfViewerBottomSheetFragment.TAG)
        }
    }

    override fun getItemCount(): Int = termsList.size

    fun getDocuments(): List<Document> = termsList

    /**
     * True for an empty list, since all has nothing to fail.
     */
    fun areAllDocumentsRead(): Boolean = termsList.all { it.isRead }

    /**
     * Marks every document with this URL as read and redraws its row.
     */
    fun markDocumentAsRead(url: String) {
        // Every row with a matching url is updated, so duplicates all turn read. Rows already read
        // are skipped and not redrawn, and a document without a url never matches.
        termsList.forEachIndexed { index, document ->
            if (document.url == url && !document.isRead) {
                document.isRead = true
                notifyItemChanged(index)
            }
        }
    }
}
