package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.ValidSectionLink

/**
 * Hands the reader over from the Briefing+ build to the Flipboard app (or its store page when it is not installed).
 */
object FlipboardLauncher {
    private const val FLIPBOARD_PACKAGE = "flipboard.app"

    /** Opens the Flipboard app, telling it where the reader came [from] and the [navFrom] of the hand-over. */
    @JvmStatic
    fun openFlipboardApp(context: Context, from: String, navFrom: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(FLIPBOARD_PACKAGE) ?: storeIntent()
        start(context, intent, from, navFrom)
    }

    /** Opens the Flipboard app from Briefing+, for what Briefing+ cannot do itself (such as the first launch). */
    @JvmStatic
    fun openBriefing(activity: Activity, from: String, navFrom: String) {
        openFlipboardApp(activity, from, navFrom)
    }

    /** Opens [sectionLink] in the Flipboard app, then finishes [activity] when [finishActivity]. */
    @JvmStatic
    fun openSection(activity: Activity, sectionLink: ValidSectionLink, finishActivity: Boolean, from: String?, navFrom: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/" + Uri.encode(sectionLink.remoteId)))
            .setPackage(FLIPBOARD_PACKAGE)
        if (intent.resolveActivity(activity.packageManager) != null) {
            start(activity, intent, from, navFrom)
        } else {
            start(activity, storeIntent(), from, navFrom)
        }
        if (finishActivity) {
            activity.finish()
        }
    }

    private fun storeIntent() = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$FLIPBOARD_PACKAGE"))

    private fun start(context: Context, intent: Intent, from: String?, navFrom: String) {
        intent.putExtra("launch_from", from)
        intent.putExtra("flipboard_nav_from", navFrom)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
