package features

import flipboard.service.AppPreferences

/**
 * The alternate board creation page title for signed-in users, switched on in the app settings.
 */
object BoardCreationFeature {
    @JvmStatic
    fun isEnabled(): Boolean = AppPreferences.getGlobalPrefs().getBoolean("pref_key_enable_board_creation_alt_title", false)
}
