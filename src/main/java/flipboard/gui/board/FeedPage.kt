package flipboard.gui.board

/**
 * A page of a section's feed: the cell the user is on when acting on the section.
 */
interface FeedPage
