/*
 * Saves the reader's theme choice in the global preferences and applies it through
 * AppCompatDelegate. getCurrentMode maps the stored key back to a Mode, giving Light when no key
 * or an unknown one is stored; setCurrentMode stores first, then applies.
 */
package app.ui

import androidx.appcompat.app.AppCompatDelegate
import app.resources.StringRes
import flipboard.service.AppPreferences

/** The reader's choice of a light or dark theme, from the settings' Theme page. */
object ThemeManager {
    private const val KEY = "pref_key_day_night_mode"

    enum class Mode(val key: String, val displayNameResId: Int, val nightMode: Int, val requiresApi29: Boolean) {
        Light("light", StringRes.theme_light, AppCompatDelegate.MODE_NIGHT_NO, false),
        Dark("dark", StringRes.theme_dark, AppCompatDelegate.MODE_NIGHT_YES, false),
        System("system", StringRes.theme_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true)
    }

    @JvmStatic
    fun getCurrentMode(): Mode =
        Mode.values().find { it.key == AppPreferences.getGlobalPrefs().getString(KEY, null) } ?: Mode.Light

    @JvmStatic
    fun setCurrentMode(mode: Mode) {
        // apply() writes to disk later, but updates the in-memory preferences at once, so
        // getCurrentMode sees the new mode immediately.
        AppPreferences.getGlobalPrefs().edit().putString(KEY, mode.key).apply()
        AppCompatDelegate.setDefaultNightMode(mode.nightMode)
    }
}
