package app.ui

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** The app logger under the names other parts of the app call it by. */
typealias AppLogger = Logger
typealias AppLog = Logger

/**
 * A named log channel that writes to the Android log under the app's tag while it is enabled;
 * the main channel uses the bare tag, any other appends its own name.
 */
class Logger private constructor(val name: String, @Volatile var enabled: Boolean) {

    @get:JvmName("enabledState")
    val isEnabled: Boolean
        get() = enabled

    fun isEnabled(): Boolean = enabled

    fun name(): String = name

    private val logTag: String
        get() = if (this === main) tag else "$tag: $name"

    /** The Android log tag of this logger. */
    fun tag(): String = logTag

    fun d(message: String) {
        if (enabled) Log.d(logTag, message)
    }

    fun d(throwable: Throwable, message: String) {
        if (enabled) Log.d(logTag, message, throwable)
    }

    fun i(message: String) {
        if (enabled) Log.i(logTag, message)
    }

    fun w(message: String, throwable: Throwable) {
        if (enabled) Log.w(logTag, message, throwable)
    }

    fun info(message: String) {
        if (enabled) Log.i(logTag, message)
    }

    fun infoFormat(format: String, vararg args: Any?) {
        if (enabled) Log.i(logTag, String.format(format, *args))
    }

    fun debug(format: String, vararg args: Any?) {
        if (enabled) Log.d(logTag, String.format(format, *args))
    }

    fun warn(format: String, vararg args: Any?) {
        if (enabled) Log.w(logTag, String.format(format, *args))
    }

    fun error(throwable: Throwable) {
        if (enabled) Log.e(logTag, throwable.message, throwable)
    }

    fun logError(throwable: Throwable) = error(throwable)

    fun log(format: String, vararg args: Any?) = debug(format, *args)

    fun logException(throwable: Throwable) = error(throwable)

    fun logStackTrace(throwable: Throwable) {
        if (enabled) Log.w(logTag, Log.getStackTraceString(throwable))
    }

    /** Reports [throwable] as a non-fatal crash. */
    fun report(throwable: Throwable) {
        logNonFatal(throwable)
    }

    /** Sends messages and exceptions to the crash reporter. */
    object Reporter {
        fun reportMessage(message: String) {
            logNonFatal(IllegalStateException(message))
        }

        fun reportException(throwable: Throwable) {
            logNonFatal(throwable)
        }
    }

    companion object {
        const val tag = "flipboard"
        const val logTag = tag

        private val loggers = LinkedHashMap<String, Logger>()

        @JvmField
        val main: Logger = Logger("main", true).also { loggers[it.name] = it }

        @JvmField
        val MAIN: Logger = main

        @JvmField
        val DEFAULT: Logger = main

        @JvmField
        val defaultLogger: Logger = main

        @JvmField
        val root: Logger = main

        @JvmField
        val general: Logger = main

        @JvmField
        val INSTANCE: Logger = main

        @JvmField
        val instance: Logger = main

        @JvmField
        val EXCEPTION_LOG: Logger = create("exceptions")

        @JvmStatic
        val current: Logger
            get() = main

        /** The names of all loggers created so far. */
        @JvmStatic
        val names: List<String>
            get() = synchronized(loggers) { loggers.keys.toList() }

        fun tag(): String = tag

        @JvmStatic
        fun defaultTag(): String = tag

        @JvmStatic
        fun current(): Logger = main

        @JvmStatic
        fun main(): Logger = main

        /** Returns the logger named [name], creating it (disabled) the first time. */
        @JvmStatic
        fun create(name: String): Logger = synchronized(loggers) {
            loggers.getOrPut(name) { Logger(name, false) }
        }

        @JvmStatic
        fun logger(name: String): Logger = create(name)

        @JvmStatic
        fun forTag(name: String): Logger = create(name)

        @JvmStatic
        fun getReporter(): Reporter = Reporter

        /** This session's lines of the app's log (those under its tag), or null when there are none. */
        @JvmStatic
        fun sessionLog(): String? = logs.readLog().lineSequence().filter { it.contains(tag) }.joinToString("\n").ifEmpty { null }

        /** Leaves [message] in the crash reporter's log, to show what led up to a crash. */
        @JvmStatic
        fun breadcrumb(message: String) {
            FirebaseCrashlytics.getInstance().log(message)
        }

        @JvmStatic
        fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
            app.ui.logNonFatal(throwable, extraInfo)
        }
    }
}

/** Logs [throwable] with [message] to the crash reporter. */
fun logToServer(throwable: Throwable, message: String) {
    logNonFatal(throwable, message)
}
