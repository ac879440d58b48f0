/*
 * Shows the bundled licenses HTML page from the app's assets in a WebView built in code, with no
 * layout file; newInstance is the factory.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The super call's return value is ignored; the WebView becomes the fragment's whole view.
        super.onCreateView(inflater, container, savedInstanceState)

        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }

    companion object {
        @JvmStatic
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }
}
