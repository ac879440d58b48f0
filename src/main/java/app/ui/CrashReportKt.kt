/*
 * Reports a caught throwable to Crashlytics as a non-fatal, first setting the "extraInfo" custom
 * key when extraInfo is given.
 */
@file:JvmName("CrashReportKt")

package app.ui

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    FirebaseCrashlytics.getInstance().apply {
        extraInfo?.let {
            setCustomKey("extraInfo", it)
        }
        recordException(throwable)
    }
}
