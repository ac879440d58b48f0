/*
 * Stores the widget's refresh interval in the global shared preferences as milliseconds and maps
 * it back to one of four fixed intervals.
 */
package flipboard.widget

import android.content.SharedPreferences
import app.resources.StringRes
import flipboard.service.AppPreferences

/** The home-screen widget's part of the app. */
object FlipboardWidgetManager {

    /** The widget's settings, from the settings' Widget page. */
    object WidgetSettings {
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"

        /**
         * The getter matches the stored millis to an entry; a missing key or an unknown value,
         * such as 1,800,000, falls back to NEVER.
         */
        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            NEVER(0L, StringRes.widget_update_interval_never),
            /**
             * 60 × 60 × 1000 = 3,600,000 ms.
             */
            HOURLY(60 * 60 * 1000L, StringRes.widget_update_interval_hourly),
            EVERY_3_HOURS(3 * 60 * 60 * 1000L, StringRes.widget_update_interval_3_hours),
            DAILY(24 * 60 * 60 * 1000L, StringRes.widget_update_interval_daily)
        }

        /**
         * Looked up again on every access instead of being cached.
         */
        val prefs: SharedPreferences get() = AppPreferences.getGlobalPrefs()

        /** How often the widget fetches new stories. */
        var updateInterval: UpdateInterval
            get() = prefs.getLong(KEY_UPDATE_INTERVAL, 0L).let { millis -> UpdateInterval.values().find { it.millis == millis } }
                ?: UpdateInterval.NEVER
            set(value) = prefs.edit().putLong(KEY_UPDATE_INTERVAL, value.millis).apply()
    }
}
