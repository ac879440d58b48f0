package flipboard.io

import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager

/** The app's recent requests to its own servers, as the network tracker kept them. */
object RequestLogManager {
    fun requestLog(): List<RequestLogEntry> =
        FlipboardManager.instance.networkTracker.recentUrls().map { url -> RequestLogEntry().also { it.url = url } }
}
