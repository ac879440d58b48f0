package app.ui

import flipboard.service.FlipboardManager

/**
 * Whether the current user has, needs or can get a Flipboard account.
 */
object LoginUtil {
    /** The user browses as a guest, without an account. */
    @JvmStatic
    fun isAnonymousUser(): Boolean = FlipboardManager.instance.user.isAnonymous

    /** The user is signed in to a Flipboard account. */
    @JvmStatic
    fun isLoggedIn(): Boolean = FlipboardManager.instance.user.isSignedIn

    /** Actions that need an account must first sign the user in. */
    @JvmStatic
    fun isLoginRequired(): Boolean = !isLoggedIn()

    @JvmStatic
    fun needsSignIn(): Boolean = isLoginRequired()

    /** The user can sign in from this app (Briefing+ hands accounts over to the Flipboard app). */
    @JvmStatic
    fun canLogin(): Boolean = isLoginRequired() && !FlipboardManager.instance.isBriefingPlus
}
