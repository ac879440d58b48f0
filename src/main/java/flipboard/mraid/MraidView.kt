package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Shows an MRAID ad creative in a web view. The creative talks to the app through the `mraid` object this view
 * puts in the page: its calls arrive as `mraid://` urls and go to the native feature handlers and state callbacks.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * The features a creative can ask about through mraid.supports; the bridge lists their
     * lowercased names, 'tel' and 'sms'.
     */
    enum class NativeFeature { TEL, SMS }

    private val webView = WebView(context)
    private var supportedFeatures: List<NativeFeature> = emptyList()
    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    /**
     * The native side of the expand state: the expand url sets it and close clears it, so a
     * repeated expand or close is ignored.
     */
    private var expanded = false

    init {
        // The bridge and the creative are both scripts, so none of this works with JavaScript off.
        @SuppressLint("SetJavaScriptEnabled")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // handleUrl always returns true, so the web view never leaves the creative itself;
            // links leave only through openUrl.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url)

            override fun onPageFinished(view: WebView, url: String?) {
                // Once the page has loaded, this moves mraid from 'loading' to 'default' and fires
                // 'ready'; the guard avoids an error when the page has no mraid object.
                view.evaluateJavascript("window.mraid && mraid.fireReady && mraid.fireReady();", null)
                onLoaded?.invoke()
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getWebView(): WebView = webView

    /**
     * The formatter gets the web view's current user agent and returns the one to use.
     */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    fun setSupportedFeatures(features: List<NativeFeature>) {
        supportedFeatures = features
    }

    fun setMraidNativeFeatureOpenBrowser(handler: (String) -> Unit) {
        openBrowser = handler
    }

    fun setMraidNativeFeatureCallTel(handler: (String) -> Unit) {
        callTel = handler
    }

    fun setMraidNativeFeatureSendSms(handler: (String) -> Unit) {
        sendSms = handler
    }

    fun setMraidNativeFeaturePlayVideo(handler: (String) -> Unit) {
        playVideo = handler
    }

    fun setMraidViewLoaded(callback: () -> Unit) {
        onLoaded = callback
    }

    fun setMraidViewExpanded(callback: () -> Unit) {
        onExpanded = callback
    }

    fun setMraidViewClosed(callback: () -> Unit) {
        onClosed = callback
    }

    /**
     * Loads the creative [script] with the `mraid` bridge before it. A [preembedded] creative already carries its
     * measurement script, so it is loaded as it is.
     */
    fun loadContent(script: String, preembedded: Boolean) {
        // For example, [TEL, SMS] becomes 'tel','sms', so supports('sms') is true in the page; an
        // empty list gives [], and supports is then false for everything.
        val features = supportedFeatures.joinToString(",") { "'" + it.name.lowercase() + "'" }
        val bridge = "<script>window.mraid={state:'loading',listeners:{}," +
            "getState:function(){return this.state},getVersion:function(){return '2.0'}," +
            "supports:function(f){return [$features].indexOf(f)>=0}," +
            "addEventListener:function(e,l){(this.listeners[e]=this.listeners[e]||[]).push(l)}," +
            "removeEventListener:function(e,l){var a=this.listeners[e]||[];var i=a.indexOf(l);if(i>=0)a.splice(i,1)}," +
            "fire:function(e,v){(this.listeners[e]||[]).forEach(function(l){l(v)})}," +
            "fireReady:function(){this.state='default';this.fire('ready')}," +
            "call:function(c,u){location.href='mraid://'+c+(u?'?url='+encodeURIComponent(u):'')}," +
            "open:function(u){this.call('open',u)},playVideo:function(u){this.call('playVideo',u)}," +
            "expand:function(){this.state='expanded';this.fire('stateChange','expanded');this.call('expand')}," +
            "close:function(){this.call('close')},useCustomClose:function(){}};</script>"
        // A full document gets the bridge after its head or html tag, so the bridge runs before
        // the creative's own scripts; a fragment gets the bridge in front of it.
        val html = if (script.contains("<html", ignoreCase = true)) injectBridge(script, bridge) else bridge + script
        webView.loadDataWithBaseURL("https://flipboard.com/", html, "text/html", "UTF-8", null)
    }

    /** Goes back from the expanded state to the default one. */
    fun close() {
        // A close while not expanded does nothing and fires no callback.
        if (!expanded) return
        expanded = false
        // The page's own mraid.close() also reaches this method through handleUrl, so both ways of
        // closing update the JavaScript state and the native state.
        webView.evaluateJavascript("mraid.state='default';mraid.fire('stateChange','default');", null)
        onClosed?.invoke()
    }

    fun destroy() {
        removeView(webView)
        webView.destroy()
    }

    private fun handleUrl(uri: Uri): Boolean {
        if (uri.scheme == "mraid") {
            // A missing url parameter becomes "", so an open with no url passes "" to openUrl,
            // which sends it to openBrowser.
            val url = uri.getQueryParameter("url") ?: ""
            when (uri.host) {
                "open" -> openUrl(url)
                "playVideo" -> playVideo?.invoke(url)
                "expand" -> if (!expanded) {
                    expanded = true
                    onExpanded?.invoke()
                }
                "close" -> close()
            }
            return true
        }
        openUrl(uri.toString())
        return true
    }

    private fun injectBridge(page: String, bridge: String): String {
        // This finds the first head tag, in any case and with or without attributes, else the html
        // tag; with neither, the bridge goes in front of the page.
        val tag = Regex("(?i)<head(\\s[^>]*)?>").find(page) ?: Regex("(?i)<html(\\s[^>]*)?>").find(page)
            ?: return bridge + page
        // range.last is the index of the closing '>'; for "<html><head>x" it is 11, so the result
        // is "<html><head>" + bridge + "x".
        val at = tag.range.last + 1
        return page.substring(0, at) + bridge + page.substring(at)
    }

    private fun openUrl(url: String) {
        when {
            // A tel: or sms: url goes to its handler only when that feature is listed as
            // supported; otherwise it goes to openBrowser like any other url.
            url.startsWith("tel:") && NativeFeature.TEL in supportedFeatures -> callTel?.invoke(url)
            url.startsWith("sms:") && NativeFeature.SMS in supportedFeatures -> sendSms?.invoke(url)
            else -> openBrowser?.invoke(url)
        }
    }
}
