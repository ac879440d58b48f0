package util

import java.util.Locale

/** Locale-stable string formatting (same output on every device language). */
object StringFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)

    /** [text] with its first letter upper-cased. */
    @JvmStatic
    fun capitalizeString(text: String): String = text.replaceFirstChar { it.titlecase(Locale.US) }
}
