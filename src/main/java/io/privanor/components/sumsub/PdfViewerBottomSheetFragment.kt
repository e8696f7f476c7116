/*
 * Downloads the PDF at the url argument with a shared OkHttp client and renders every page to a
 * screen-wide bitmap on the network thread. It then posts the bitmaps to the main thread and
 * stacks them as ImageViews. Done is enabled only after pages appear, and then reports the url to
 * the host before dismissing. A failed request, a non-2xx status or a rendering error shows the
 * error text instead.
 */
package io.privanor.components.sumsub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.privanor.components.R
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Bottom sheet that downloads a terms document and shows its pages. Done is offered once the pages
 * are on screen; it reports the document read to the hosting activity (PdfViewerListener) and closes.
 */
class PdfViewerBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Implemented by the hosting activity to learn which document was read.
     */
    interface PdfViewerListener {
        fun onPdfRead(url: String)
    }

    companion object {
        const val TAG = "PdfViewerBottomSheet"
        private const val ARG_URL = "url"
        private const val ARG_DONE_TEXT = "doneText"
        /**
         * One client serves every sheet, so all downloads share its connection pool and threads.
         */
        private val client = OkHttpClient()

        /**
         * A null doneText keeps the button label from the layout.
         */
        fun newInstance(url: String, doneText: String?) = PdfViewerBottomSheetFragment().apply {
            arguments = bundleOf(ARG_URL to url, ARG_DONE_TEXT to doneText)
        }
    }

    private var listener: PdfViewerListener? = null
    private var download: Call? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host does not implement the interface; Done then only dismisses.
        listener = context as? PdfViewerListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pdf_viewer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val url = requireArguments().getString(ARG_URL).orEmpty()
        val progress = view.findViewById<ProgressBar>(R.id.pdfProgress)
        val pages = view.findViewById<LinearLayout>(R.id.pdfPages)
        val errorText = view.findViewById<TextView>(R.id.tvPdfError)
        val done = view.findViewById<Button>(R.id.btnPdfDone)
        requireArguments().getString(ARG_DONE_TEXT)?.let { done.text = it }
        // Done stays off until showPages has added pages, so a document is never reported read
        // after a failed load.
        done.isEnabled = false
        done.setOnClickListener {
            listener?.onPdfRead(url)
            dismiss()
        }

        // These values are read on the main thread before enqueueing, because the callbacks run on
        // an OkHttp worker and may run after the fragment has lost its context.
        val cacheDir = requireContext().cacheDir
        val pageWidth = resources.displayMetrics.widthPixels
        download = client.newCall(Request.Builder().url(url).build())
        download?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                show(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val bitmaps = try {
                    response.use {
                        // Any failure, from a non-2xx code to a broken PDF, lands in the catch and
                        // becomes null, which showPages treats as an error.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        renderPages(it.body!!.bytes(), cacheDir, pageWidth)
                    }
                } catch (e: Exception) {
                    null
                }
                show(bitmaps)
            }

            private fun show(bitmaps: List<Bitmap>?) {
                // Hands the result to the main thread and drops it when the fragment is no longer
                // added, for example after the sheet was closed mid-download.
                Handler(Looper.getMainLooper()).post { if (isAdded) showPages(bitmaps) }
            }

            private fun showPages(bitmaps: List<Bitmap>?) {
                progress.visibility = View.GONE
                if (bitmaps.isNullOrEmpty()) {
                    errorText.visibility = View.VISIBLE
                } else {
                    bitmaps.forEach { page ->
                        pages.addView(ImageView(view.context).apply {
                            adjustViewBounds = true
                            setImageBitmap(page)
                        })
                    }
                    done.isEnabled = true
                }
            }
        })
    }

    override fun onDestroyView() {
        download?.cancel()
        super.onDestroyView()
    }

    /**
     * Renders each page of the PDF to a bitmap as wide as the screen, through a temporary file
     * (PdfRenderer reads a seekable file descriptor).
     */
    private fun renderPages(pdf: ByteArray, cacheDir: File, width: Int): List<Bitmap> {
        // The temporary file is deleted in the finally block whether rendering succeeds or throws,
        // after the renderer has already closed it.
        val file = File.createTempFile("terms", ".pdf", cacheDir)
        try {
            file.writeBytes(pdf)
            return PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                (0 until renderer.pageCount).map { index ->
                    renderer.openPage(index).use { page ->
                        val height = width * page.height / page.width
                        // Height keeps the page's aspect ratio: width 1080 and a 612 by 792 page
                        // give 1080 * 792 / 612 = 1397 after integer division, and multiplying
                        // first keeps the ratio from truncating to 1.
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                            // A new bitmap is transparent, so it is painted white first to give
                            // the page a paper background.
                            it.eraseColor(Color.WHITE)
                            page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        }
                    }
                }
            }
        } finally {
            file.delete()
        }
    }
}
