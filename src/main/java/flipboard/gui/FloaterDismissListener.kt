package flipboard.gui

/** Told when a [Floater] is dismissed. */
fun interface FloaterDismissListener {
    fun onFloaterDismissed()
}
