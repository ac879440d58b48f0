/*
 * Reader-view feature checks, read again from config and preferences on every call.
 */
package app.ui

import flipboard.service.AppConfig
import flipboard.service.AppPreferences
import flipboard.service.ConfigSettings
import java.util.Locale

object ReaderFeatures {
    @JvmStatic
    fun shouldShowReaderEdu(): Boolean {
        // The education screen shows only while config enables it and "reader_view_visited" is
        // unset or false.
        return AppConfig.current().readerEduEnabled && !AppPreferences.prefs().getBoolean("reader_view_visited", false)
    }
    @JvmStatic
    fun isReaderEnabled(): Boolean {
        // The default locale string, such as "en_US", must match a blacklist entry exactly to turn
        // the reader off.
        return ConfigSettings.configSetting.readerEnabled &&
                !ConfigSettings.configSetting.readerLocaleBlacklist
                    .contains(Locale.getDefault().toString())
    }
}
