package app.ui

/** The app's debug log of an error it goes on after. */
object Log {
    fun d(message: String, throwable: Throwable) {
        if (Logger.main.isEnabled()) android.util.Log.d(Logger.tag, message, throwable)
    }
}
