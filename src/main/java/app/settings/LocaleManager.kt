package app.settings

import java.util.Locale

/**
 * The locale the app asks content for.
 */
object LocaleManager {
    /** The current locale, as language and country ("en_US"). */
    @get:JvmName("currentLocaleName")
    val currentLocale: String
        get() = getCurrentLocale()

    @JvmStatic
    fun getCurrentLocale(): String = Locale.getDefault().toString()
}
