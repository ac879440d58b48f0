package app.ui

import flipboard.service.FlipboardManager
import java.util.Locale

object LocaleUtils {
    /** Whether the device's language is one the app has its own texts for (English, or a translation it ships). */
    @JvmStatic
    fun isOwnLocale(): Boolean {
        val language = Locale.getDefault().language
        return language == "en" ||
            FlipboardManager.instance.appContext.assets.locales.any { Locale.forLanguageTag(it).language == language }
    }
}
