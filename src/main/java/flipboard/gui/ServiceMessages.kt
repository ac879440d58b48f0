package flipboard.gui

import android.content.Context
import app.resources.R
import flipboard.model.ConfigService

/** The messages that tell the outcome of an action on a service. */
object ServiceMessages {
    /** A share of an item to [service] failed. */
    @JvmStatic
    fun shareFailedMessage(context: Context, service: ConfigService): String =
        context.getString(R.string.share_failed_format, service.name ?: service.id)
}
