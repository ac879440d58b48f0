/*
 * Rejects empty and whitespace-only strings; accepts everything else.
 */
package flipboard.activities

object NotBlankValidator: (String) -> Boolean {
    override fun invoke(inputString: String): Boolean {
        return !inputString.isBlank()
    }
}
