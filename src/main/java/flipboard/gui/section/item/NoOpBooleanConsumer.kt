/*
 * Function object that ignores its Boolean argument and does nothing.
 */
package flipboard.gui.section.item

internal object NoOpBooleanConsumer : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
