package flipboard.gui.board

// Callback that does nothing.
internal object NoOpAction : () -> Unit {
    /**
     * Single shared instance, so every use passes the same object.
     */
    override operator fun invoke() = Unit
}
