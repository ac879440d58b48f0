package app.ui

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import crashreporting.ServiceStarter

object CrashesInitializer {
    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.Q(AdditionalInfoProvider())
        ServiceStarter.start(application, appSecret, Crashes::class.java)
    }
}
