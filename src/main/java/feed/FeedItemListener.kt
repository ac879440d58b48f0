package feed

/**
 * Implemented by the views that show feed items in a flipping page.
 */
interface FeedItemListener {
    /** Whether the view stays fixed while its page flips; [fixed] is the page's own setting. */
    fun resolveFixed(fixed: Boolean): Boolean = fixed

    /** The page holding the view became active or inactive; true when the view passed the state on itself. */
    fun onActiveChanged(active: Boolean): Boolean = active
}
