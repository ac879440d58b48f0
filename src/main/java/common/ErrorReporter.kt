package common

import util.logNonFatal

object ErrorReporter {
    /** Records an error the app survives. */
    @JvmStatic
    fun report(throwable: Throwable, message: String?) = logNonFatal(throwable, message)
}
