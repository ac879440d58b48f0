package flipboard.app

import android.content.Context
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager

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
    }
}
