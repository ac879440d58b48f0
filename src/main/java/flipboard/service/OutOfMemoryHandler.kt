package flipboard.service

import app.ui.ImageLoader
import app.ui.reportNonFatal

internal object OutOfMemoryHandler : Function1<OutOfMemoryError, Unit> {
    override fun invoke(e: OutOfMemoryError) = logOutOfMemory(e)

    private fun logOutOfMemory(e: OutOfMemoryError) {
        ImageLoader.clearMemoryCache()
        reportNonFatal(e, "Trying to avoid crash")
    }
}
