/*
 * Forwards crash reporting startup unchanged to CrashesInitializer.start.
 */
package app.ui

import android.app.Application

object CrashesFacade {
    @JvmStatic
    fun start(application: Application, appSecret: String) = CrashesInitializer.start(application, appSecret)
}
