package app.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import flipboard.service.AppPreferences
import java.util.Locale

/**
 * The locale the app asks content for.
 */
object LocaleManager {
    /**
     * This key lives in the global preferences. When it is absent, the system locale is used.
     */
    private const val KEY_OVERRIDE = "pref_key_locale_override"

    /** The current locale, as language and country ("en_US"). */
    @get:JvmName("currentLocaleName")
    val currentLocale: String
        get() = getCurrentLocale()

    /** The locale chosen in the internal tools in place of the system's, if any. */
    val localeOverride: String?
        get() = AppPreferences.getGlobalPrefs().getString(KEY_OVERRIDE, null)

    /**
     * Locale.toString gives "en_US", or just "en" for a locale with no country.
     */
    val systemLocaleName: String
        get() = Locale.getDefault().toString()

    @JvmStatic
    fun getCurrentLocale(): String = localeOverride ?: systemLocaleName

    /** Lets the developer pick a locale override, or go back to the system's; [onPicked] runs after a pick. */
    fun showLocalePicker(context: Context, onPicked: () -> Unit) {
        // Locales with an empty name are left out. The list is de-duplicated and sorted so the
        // picker order is stable.
        val locales = Locale.getAvailableLocales().map { it.toString() }.filter { it.isNotEmpty() }.distinct().sorted()
        val names = listOf("(following system locale)") + locales
        AlertDialog.Builder(context)
            .setTitle("Locale Override")
            .setItems(names.toTypedArray()) { _, which ->
                AppPreferences.getGlobalPrefs().edit().apply {
                    // Entry 0 is the "follow system" choice, so the locales are shifted by one:
                    // picking entry 3 stores locales[2].
                    if (which == 0) remove(KEY_OVERRIDE) else putString(KEY_OVERRIDE, locales[which - 1])
                }.apply()
                onPicked()
            }
            .show()
    }
}
