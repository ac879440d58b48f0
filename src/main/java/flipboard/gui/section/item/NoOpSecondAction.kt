/*
 * Function object that takes no arguments and does nothing.
 */
package flipboard.gui.section.item

internal object NoOpSecondAction : () -> Unit {
    override fun invoke() {
    }
}
