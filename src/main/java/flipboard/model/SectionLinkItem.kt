/*
 * Clickable item that links to a section, carrying its title, feed type, image and follower count,
 * and forwarding author properties to the AuthorCore it holds.
 */
package flipboard.model

class SectionLinkItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val isStoryboardSection: Boolean,
    val followers: Int?
) : ValidClickableItem<T>("section", core, sourceUrl), AuthorInterface {
    /**
     * Read once at construction, not on each access.
     */
    val remoteId: String? = sectionLink.remoteId

    override val authorDisplayName get() = author.authorDisplayName

    override val authorImage get() = author.authorImage

    override val authorSectionLink get() = author.authorSectionLink

    override val authorUsername get() = author.authorUsername
}
