/*
 * Describes a user by account ID and display name, with avatar URLs keyed by size such as 48x48,
 * defaulting to empty.
 */
package flipboard.jira.model

import json.SerializableBase

class User(
    val accountId: String,
    val displayName: String,
    val avatarUrls: Map<String, String> = mapOf()
) : SerializableBase() {
    companion object {
        const val AVATAR_URL_KEY_48x48 = "48x48"
        const val AVATAR_SIZE_PX = 48
    }
}
