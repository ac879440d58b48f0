package util

import java.util.Locale

/** This text as the title of a menu item: its first letter in upper case. */
fun String.toMenuTitle(): String = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
