package app.ui

import flipboard.service.FlipboardManager

/**
 * The cookies that the server gave for the reader's accounts (the ones the web views get), as "name=value", for the
 * requests that the app makes outside a web view, such as the video player's.
 */
class CookieStore {

    /** The cookies of all the reader's accounts; null when there are none. */
    fun cookies(): List<String>? = FlipboardManager.instance.accountManager.accounts.values
        .flatMap { it.cookies.orEmpty() }
        .map { "${it.name}=${it.value}" }
        .ifEmpty { null }

    companion object {
        val instance = CookieStore()
    }
}
