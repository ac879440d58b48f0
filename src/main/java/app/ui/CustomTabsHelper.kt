package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/** Opens pages in a Custom Tab of the browser that offers them. */
object CustomTabsHelper {
    /**
     * Opens [uri] with [customTabsIntent] in the browser that has Custom Tabs, telling it the page comes from
     * [referrer]; without such a browser, [fallback] opens it.
     */
    fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, referrer: String?, fallback: (Context, Uri) -> Unit) {
        val packageName = customTabsIntent.intent.`package` ?: CustomTabsClient.getPackageName(activity, null)
        if (packageName == null) {
            fallback(activity, uri)
            return
        }
        customTabsIntent.intent.setPackage(packageName)
        referrer?.let { customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(it)) }
        customTabsIntent.launchUrl(activity, uri)
    }
}
