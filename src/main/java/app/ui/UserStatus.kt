package app.ui

import flipboard.service.FlipboardManager

/** Whether the reader was already a Flipboard user before this install's first launch. */
object UserStatus {
    @JvmStatic
    fun isExistingUser(): Boolean = !FlipboardManager.instance.isNewUser
}
