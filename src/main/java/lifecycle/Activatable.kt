package lifecycle

/** A view that reacts to becoming the visible (active) page. */
interface Activatable {
    /** Returns true when the view has passed the state on to its children itself. */
    fun onActiveChanged(active: Boolean): Boolean
}
