/*
 * Accepts only non-empty strings containing no '@'; an empty string fails.
 */
package flipboard.activities

import java.util.regex.Pattern

object NoAtSignValidator: (String) -> Boolean {
    override fun invoke(inputString: String): Boolean {
        return Pattern.compile("[^@]+").matcher(inputString).matches()
    }
}
