/*
 * Cover item for a section, holding its id, title, optional image and description, and forwarding
 * every author property to the wrapped AuthorCore.
 */
package flipboard.model

data class SectionCoverItem<T>(
    override val core: ItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>("sectionCover", core), AuthorInterface {

    override val authorDisplayName get() = author.authorDisplayName

    override val authorImage get() = author.authorImage

    override val authorSectionLink get() = author.authorSectionLink

    override val authorUsername get() = author.authorUsername
}
