/*
 * On an OutOfMemoryError, clears the image loader's memory cache first, then reports the error as
 * non-fatal without rethrowing it.
 */
package flipboard.service

import app.ui.logNonFatal
import util.ImageLoader

internal object OutOfMemoryHandler : Function1<OutOfMemoryError, Unit> {
    override fun invoke(e: OutOfMemoryError) = logOutOfMemory(e)

    private fun logOutOfMemory(e: OutOfMemoryError) {
        ImageLoader.clearMemoryCache()
        logNonFatal(e, "Trying to avoid crash")
    }
}
