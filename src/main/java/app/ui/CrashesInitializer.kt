/*
 * Sets AdditionalInfoProvider as the crash listener, then starts App Center with only the Crashes
 * service.
 */
package app.ui

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.AppCenter

object CrashesInitializer {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.setListener(AdditionalInfoProvider())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
