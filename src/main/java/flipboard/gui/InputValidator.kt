package flipboard.gui

/**
 * Generic validation rule for validating text against arbitrary criteria.
 */
class InputValidator(val errorMessage: String, private val validatorCheck: (input: String) -> Boolean) {
    /**
     * Returns the check's result; errorMessage is only carried for callers.
     */
    fun validate(input: String) = validatorCheck.invoke(input)
}
