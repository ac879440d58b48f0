package app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import java.io.UnsupportedEncodingException

/**
 * The web views' client: it keeps the pages of the allowed schemes in the web view, hands market and other links to
 * other apps, and passes the pages' bridge calls (flipmag:... and flipboard:... URLs) to [processFlipmagBridge] and
 * [processFlipboardBridge].
 */
open class FlWebViewClient(
    @JvmField protected val context: Context,
    protected val sectionId: String?,
    protected val item: FeedItem?
) : WebViewClient() {

    /** Told when the web view goes back to the page it started with. */
    fun interface Listener {
        fun onBackToStart()
    }

    var listener: Listener? = null

    private var backStackDepth = 0

    /** The number of pages the web view has been through since its first one. */
    open fun onBackStackDepthChanged(depth: Int) {}

    /** The page asked to close its screen. */
    open fun onCloseRequested() {}

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        try {
            when {
                scheme == "flipmag" -> return processFlipmagBridge(url.substring("flipmag:".length), uri, view)
                scheme == "flipboard" -> return processFlipboardBridge(url.substring("flipboard:".length), uri, view)
                scheme in FLWebView.marketSchemes || scheme !in FLWebView.allowedSchemes -> {
                    openInOtherApp(uri)
                    return true
                }
            }
        } catch (e: UnsupportedEncodingException) {
            WEB_LOG.logException(e)
            return true
        }
        return false
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val depth = view.copyBackForwardList().currentIndex + 1
        if (depth != backStackDepth) {
            backStackDepth = depth
            onBackStackDepthChanged(depth)
        }
    }

    /** A flipmag: call of the page; true when handled here. */
    @Throws(UnsupportedEncodingException::class)
    protected open fun processFlipmagBridge(bridgeUrl: String, url: Uri, webView: WebView): Boolean {
        if (bridgeUrl == "//close" || bridgeUrl == "close") {
            onCloseRequested()
            return true
        }
        return false
    }

    /** A flipboard: link of the page: it opens in the app, as the app's deep links do. */
    @Throws(UnsupportedEncodingException::class)
    protected open fun processFlipboardBridge(bridgeUrl: String, url: Uri, webView: WebView): Boolean {
        WEB_LOG.log("flipboard link %s", bridgeUrl)
        openInOtherApp(url, context.packageName)
        return true
    }

    private fun openInOtherApp(uri: Uri, packageName: String? = null) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(packageName))
        } catch (e: ActivityNotFoundException) {
            WEB_LOG.log("no app for %s", uri)
        }
    }

    companion object {
        @JvmField
        val LOG: Logger = Logger.create("webviewclient")

        @JvmField
        val WEB_LOG: Logger = LOG
    }
}
