/*
 * An identity function that returns the given string unchanged as a CharSequence.
 */
package flipboard.service

internal object ItemIdCharSequence : (String) -> CharSequence {
    override fun invoke(it: String) = it
}
