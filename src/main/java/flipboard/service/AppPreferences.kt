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
