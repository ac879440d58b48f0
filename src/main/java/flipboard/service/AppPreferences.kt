/*
 * Opens three preference files by name through the app context, each lazily on first access and in
 * private mode (mode 0), and exposes them both as top-level properties and as static accessors on
 * an object. Every accessor returns one of those three cached instances, so all callers share the
 * same SharedPreferences objects.
 */
package flipboard.service

import android.content.SharedPreferences

val globalNoBackupSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("flipboard_settings_no_backup", 0)
}

val globalSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("flipboard_settings", 0)
}

val globalUserSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("user_settings", 0)
}

/**
 * The JVM getter name is changed because the default name, getGlobalPrefs, would clash with the
 * top-level function of that name below.
 */
@get:JvmName("globalPrefsValue")
val globalPrefs: SharedPreferences get() = globalSharedPrefs

fun getGlobalPrefs(): SharedPreferences = globalSharedPrefs

val noBackupPrefs: SharedPreferences get() = globalNoBackupSharedPrefs

/** The app's preference files: global settings (also the settings screens'), user settings, no-backup settings. */
object AppPreferences {
    @JvmStatic
    fun getGlobalPrefs(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun global(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun prefs(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun shared(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun appPrefs(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun defaultPrefs(): SharedPreferences = globalSharedPrefs

    @get:JvmName("globalPrefsValue")
    val globalPrefs: SharedPreferences get() = globalSharedPrefs

    @JvmStatic
    fun getUserPrefs(): SharedPreferences = globalUserSharedPrefs

    @JvmStatic
    fun getNoBackupPrefs(): SharedPreferences = globalNoBackupSharedPrefs

    @JvmStatic
    fun noBackupPrefs(): SharedPreferences = globalNoBackupSharedPrefs
}
