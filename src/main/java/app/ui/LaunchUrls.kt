package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import analytics.AnalyticsTracker
import events.EditionChangedEvent
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.IntentFactory
import util.observeMain

/**
 * Opens, on the first launch, the short link (flip.it) the app was installed from, once lengthened.
 */
object LaunchUrls {
    /** The lengthened link can be opened. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean {
        val result = response?.result ?: return false
        return response.success && !(result.link ?: result.url).isNullOrBlank()
    }

    /** Opens the link in the app (a flipboard://showSection link in its section), or the home screen when no screen of the app handles it. */
    @JvmStatic
    fun open(activity: Activity, result: LengthenURLResponse.Result, navFrom: String, extras: Bundle?) {
        val target = result.link?.takeIf { it.isNotBlank() } ?: result.url
        val intent = intentFor(activity, target, navFrom)
        intent.putExtra("flipboard_nav_from", navFrom)
        extras?.let { intent.putExtras(it) }
        activity.startActivity(intent)
    }

    /** The first launch's home screen, started before the install referrer's link was lengthened: opens the link when it comes, once. */
    @JvmStatic
    fun openWhenLengthened(activity: Activity) {
        AnalyticsTracker.flipitRedirect.filter(::isValid).observeMain().doOnNext {
            open(activity, it.result, "firstlaunch", null)
            FlipboardManager.instance.sharedPrefs.edit().remove("key_playstore_flipit_redirect").apply()
        }.subscribe(EditionChangedEvent())
    }

    /** The intent that opens [target] in the app: the screen that takes it, the section of a flipboard://showSection link, else the home screen. */
    @JvmStatic
    fun intentFor(context: Context, target: String, navFrom: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(context.packageName)
        if (intent.resolveActivity(context.packageManager) != null) return intent
        return if (intent.data?.host == "showSection") {
            IntentFactory.createSectionIntent(context, SectionLinkRouter.fromUri(intent.data!!).getSection(), null, false, navFrom)
        } else IntentFactory.createMainIntent(context, navFrom)
    }
}
