package flipboard.app

import android.content.Context
import app.usage.UsageTracker
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerManager

/**
 * Starts the app's core services; called when the app starts (FlipboardApplication) and by LaunchActivity.
 */
object CoreInitializer {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        FlipboardManager.initialize(context)
        AppConfig.refresh().onErrorComplete().subscribe()
        InstallReferrerManager.fetchInstallReferrer(context.applicationContext)
        FlipboardManager.instance.post { FlipboardManager.instance.loadDynamicStrings() }
        FlipboardManager.instance.post { UsageTracker(context.applicationContext, FlipboardManager.instance.networkManager.httpClient) }
    }
}
