package validation

/** A rule the text of an input field must satisfy; [message] explains a failure. */
abstract class TextValidator(val message: String) {
    abstract fun isValid(text: CharSequence, isEmpty: Boolean): Boolean
}

/** A [TextValidator] written as [validate]. */
abstract class Observer(message: String) : TextValidator(message) {
    abstract fun validate(text: CharSequence, isEmpty: Boolean): Boolean

    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = validate(text, isEmpty)
}
