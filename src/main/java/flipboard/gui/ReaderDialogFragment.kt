package flipboard.gui

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import flipboard.model.ReaderDocument

/**
 * The reader view of an item: the readable document of its page, laid out by the reader page (assets reader.html),
 * full screen. A link tapped in it goes back to the item's web view through [ReaderRepository].
 */
class ReaderDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        val webView = WebView(requireContext())
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                ReaderRepository.instance.postReaderResult(ReaderResult(url))
                return true
            }
        }
        val page = requireArguments().getString(ARG_PAGE).orEmpty()
        webView.loadDataWithBaseURL(requireArguments().getString(ARG_BASE_URL), page, "text/html", "utf-8", null)
        dialog.setContentView(webView)
        return dialog
    }

    companion object {
        private const val ARG_PAGE = "reader_page"
        private const val ARG_BASE_URL = "reader_base_url"

        /**
         * The reader view of [document], laid out by the [html] template: its {{title}}, {{byline}}, {{edition}},
         * {{content}} and {{pullquotes}} marks are replaced; pull quotes show when [showPullQuotes].
         */
        @JvmStatic
        fun newInstance(
            document: ReaderDocument,
            html: String?,
            itemId: String,
            sectionId: String,
            showPullQuotes: Boolean,
            editionTitle: String?
        ): ReaderDialogFragment {
            val doc = document.payload?.document
            val page = (html ?: "{{content}}")
                .replace("{{title}}", TextUtils.htmlEncode(doc?.title.orEmpty()))
                .replace("{{byline}}", TextUtils.htmlEncode(doc?.byline.orEmpty()))
                .replace("{{edition}}", TextUtils.htmlEncode(editionTitle.orEmpty()))
                .replace("{{pullquotes}}", if (showPullQuotes) "pullquotes" else "")
                .replace("{{content}}", doc?.content.orEmpty())
            return ReaderDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PAGE, page)
                    putString(ARG_BASE_URL, "https://flipboard.com/reader/$sectionId/$itemId")
                }
            }
        }
    }
}
