package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the app's own links (flipboard:) in the app; other links are left to the caller. */
object FlipboardUrlHandler {
    /** True when [uri] is a link of the app and a screen of the app opened it. */
    @JvmStatic
    fun handleUrl(context: Context, uri: Uri, navFrom: String, navFromSection: Section?): Boolean {
        if (uri.scheme != "flipboard") return false
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
            .putExtra("flipboard_nav_from", navFrom)
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }
}
