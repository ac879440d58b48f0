package flipboard.gui

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem

/**
 * The web views' chrome client: a page that opens a new window (target="_blank", window.open) opens it in the
 * same web view, in place of the page.
 */
open class ReaderChromeClient @JvmOverloads constructor(
    val sectionId: String? = null,
    val item: FeedItem? = null
) : WebChromeClient() {

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val window = WebView(view.context)
        window.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(window: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = window
        resultMsg.sendToTarget()
        return true
    }
}
