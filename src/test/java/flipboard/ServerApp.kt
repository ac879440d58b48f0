package flipboard

import app.di.FlipboardApplication

/**
 * The app of a test class that uses the server replacement: the server's address (and a launch before, unless
 * [launched] is false) are set before the app starts, as on a device where they were set before. The app's start
 * already asks the server for its config, and the API client keeps the address it was first built with.
 * A test class names its own subclass (`class App : ServerApp({ baseUrl })`), which makes its server first.
 */
open class ServerApp(private val baseUrl: () -> String, private val launched: Boolean = true) : FlipboardApplication() {
    override fun onCreate() {
        // Written before super.onCreate, because the app asks the server for its config while it
        // starts. commit() stores it first.
        val prefs = getSharedPreferences("flipboard_settings", 0).edit().putString("pref_key_flap_base_url_override", baseUrl())
        // Any stored first launch time makes the app start as launched before.
        if (launched) prefs.putLong("first_launch_time", 1L)
        prefs.commit()
        super.onCreate()
    }
}
