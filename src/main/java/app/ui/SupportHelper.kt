package app.ui

import android.app.Activity
import android.content.Intent
import chat.SupportActivity

/** Opens the support SDK's screens: the FAQ search, and the conversation with support from there. */
object SupportHelper {
    fun showSupport(activity: Activity) {
        activity.startActivity(Intent(activity, SupportActivity::class.java))
    }
}
