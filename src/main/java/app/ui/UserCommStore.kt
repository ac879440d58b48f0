/*
 * Remembers, for each id, whether a user communication was seen, stored as a boolean in app
 * preferences.
 */
package app.ui

import flipboard.service.AppPreferences

/**
 * User communication storage
 *
 */

object UserCommStore {

    /**
     * For example, id "x" maps to "has_seen_user_comm_x". Ids never stored read as false.
     */
    private fun KEY(id: String) = "has_seen_user_comm_$id"

    fun hasSeen(id: String): Boolean {
        return AppPreferences.prefs().getBoolean(KEY(id), false)
    }

    fun setSeen(id: String, hadSeen: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so hasSeen sees the new value right away.
        AppPreferences.prefs().edit().putBoolean(KEY(id), hadSeen).apply()
    }
}
