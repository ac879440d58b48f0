/*
 * Small extension helpers: dismissing a snackbar only while it is visible, setting upper-cased
 * dialog titles from text or a string resource, and hex-encoding MD5, SHA-1 or SHA-256 digests of
 * a string's UTF-8 bytes.
 */
package app.ui

import dialogs.DialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (isShown) dismiss()
}

fun DialogBuilder.setTitleRes(titleId: Int): DialogBuilder = setUpperTitle(context.getString(titleId))

fun DialogBuilder.setUpperTitle(title: String): DialogBuilder = setTitle(title.uppercase(Locale.getDefault()))

fun String.md5(): String = digest("MD5")

fun String.sha1(): String = digest("SHA-1")

fun String.sha256(): String = digest("SHA-256")

private fun String.digest(algorithm: String): String = MessageDigest
    .getInstance(algorithm)
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { String.format(Locale.getDefault(), "%02x", it) }
