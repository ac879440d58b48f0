/*
 * Accepts a string only if the whole of it matches Android's email address pattern.
 */
package flipboard.activities

import android.util.Patterns

object EmailValidator: (String) -> Boolean {
    override fun invoke(inputString: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(inputString).matches()
    }
}
