package app.cynono

/**
 * Tells whether the item is shown inside a group.
 */
interface GroupAware {
    val isInGroup: Boolean
}
