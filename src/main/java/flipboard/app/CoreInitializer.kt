/*
 * Runs the app's startup once: the manager first, then lifecycle tracking, crash and attribution
 * reporting, launch recording, a config refresh whose errors are dropped, and the install
 * referrer; three manager-dependent tasks are posted to run later.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import app.R
import app.ui.AdjustTracker
import app.ui.CrashesFacade
import app.ui.ShortcutManager
import app.ui.UserEngagement
import app.usage.UsageTracker
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerManager
import util.AppStateHelper

/**
 * Starts the app's core services; called when the app starts (FlipboardApplication) and by LaunchActivity.
 */
object CoreInitializer {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        // Set before any work runs, so a call that throws partway is not retried by a later call.
        initialized = true
        // Must come first, since the posted tasks below read FlipboardManager.instance.
        FlipboardManager.initialize(context)
        val application = context.applicationContext as Application
        AppStateHelper.register(application)
        CrashesFacade.start(application, application.getString(R.string.app_center_secret))
        AdjustTracker.init(application, application.getString(R.string.adjust_app_token))
        UserEngagement.recordAppLaunch()
        AppConfig.refresh().onErrorComplete().subscribe()
        InstallReferrerManager.fetchInstallReferrer(context.applicationContext)
        FlipboardManager.instance.post { FlipboardManager.instance.loadDynamicStrings() }
        FlipboardManager.instance.post { ShortcutManager.updateIconVisibility() }
        FlipboardManager.instance.post { UsageTracker(context.applicationContext, FlipboardManager.instance.networkManager.httpClient) }
    }
}
