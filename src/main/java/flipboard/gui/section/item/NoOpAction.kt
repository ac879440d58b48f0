/*
 * Function object that takes no arguments and does nothing.
 */
package flipboard.gui.section.item

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
