package ui

import android.app.Activity
import flipboard.util.IntentFactory

/** Opens the links that settings rows carry. */
object ActivityLinks {
    fun openLink(activity: Activity, link: String?) = IntentFactory.openUrl(activity, null, link, "settings")
}
