package flipboard.gui

/**
 * Predicate that returns false for every topic id.
 */
internal object AlwaysFalseFunction : (String) -> Boolean {
    /**
     * Ignores the id, so no topic ever matches.
     */
    override fun invoke(topicId: String) = false
}
