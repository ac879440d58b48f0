package measurement

import android.webkit.WebView
import ads.OmSession

/** Open measurement session of an ad shown in a web view. */
class WebViewOmSession private constructor(val webView: WebView) : OmSession("web view") {

    fun finish() = end()

    companion object {
        fun create(webView: WebView): WebViewOmSession = WebViewOmSession(webView)
    }
}
