/*
 * Tracks engagement signals: app launch timestamps, the last crash time and detail views since
 * that crash, all kept in shared preferences. It also holds an in-memory one-shot engaged flag.
 * isHappyUser checks these signals against config thresholds.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.globalPrefs
import util.ViewUtils

object UserEngagement {
    private var hasPendingUserEngagedFlag = false

    @JvmStatic
    @Synchronized
    fun consumeFlag(): Boolean {
        val hasFlag = hasPendingUserEngagedFlag
        hasPendingUserEngagedFlag = false
        return hasFlag
    }

    @JvmStatic
    @Synchronized
    fun setFlag(value: Boolean) {
        hasPendingUserEngagedFlag = value
    }

    /**
     * Number of stored launch timestamps, or 0 when none are stored.
     */
    private fun countRecentLaunches(): Int = ViewUtils.getStringSet(globalPrefs, "active_user_key_app_launches")
            ?.size
        ?: 0

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.preferences
        val configSetting = AppConfig.configSetting
        // With no crash recorded, now is stored as the crash time, so the day threshold counts
        // from the first check. Example: a 7-day minimum needs 604,800,000 ms to pass.
        val lastCrashTime =
            prefs.getLong("happy_user_key_last_crash", 0L).takeIf { it != 0L }
                ?: System.currentTimeMillis().also {
                    FlipboardManager.instance.preferences.edit().putLong("happy_user_key_last_crash", it).apply()
                }

        // All four conditions must hold; the locale check is skipped when happyUserHasOwnLocale is
        // false.
        return System.currentTimeMillis() - lastCrashTime >= configSetting.happyUserMinimumDaysSinceLastCrash * 24 * 3600 * 1000L && prefs.getInt(
            "happy_user_key_detail_views_since_last_crash",
            0
        ) >= configSetting.happyUserMinimumDetailViewsSinceLastCrash && (!configSetting.happyUserHasOwnLocale || LocaleUtils.isOwnLocale()) && countRecentLaunches() >= configSetting.activeUserMinimumAppUsesLastPeriod
    }

    @JvmStatic
    fun recordAppLaunch() {
        val appLaunches: Set<String> = ViewUtils.getStringSet(globalPrefs, "active_user_key_app_launches")
            ?: emptySet()

        // Drops launches older than the configured period and adds now. Timestamps are strings in
        // a set, so equal milliseconds collapse into one.
        AppConfig.configSetting.let { configSettings ->
            appLaunches.map { it.toLong() }.filter {
                (System.currentTimeMillis() - it) < configSettings.activeUserMinimumAppUsesPeriod * 24 * 3600 * 1000L
            }
        }.map { it.toString() }.toMutableSet().let { filteredAppLaunches ->
            filteredAppLaunches.add(System.currentTimeMillis().toString())
            FlipboardManager.instance.preferences.edit().putStringSet("active_user_key_app_launches", filteredAppLaunches).apply()
        }
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, and removing the key resets detail views to the 0 default.
        FlipboardManager.instance.preferences.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis())
            .remove("happy_user_key_detail_views_since_last_crash").commit()
    }

    @JvmStatic
    fun recordDetailView() {
        val prefs: SharedPreferences = FlipboardManager.instance.preferences

        // Increments the count, starting from 0 when the key is absent.
        prefs.edit().putInt(
            "happy_user_key_detail_views_since_last_crash",
            prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1
        ).apply()
    }
}
