package flipboard.gui

import android.content.Context
import app.resources.R
import flipboard.model.ConfigService

/** The labels of a service's actions on items. */
object ServiceLabels {
    /** The title of the like action of [service]. */
    @JvmStatic
    fun getLikeTitle(context: Context, service: ConfigService): String = context.getString(R.string.like_action)
}
