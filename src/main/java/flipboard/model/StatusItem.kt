/*
 * Status item with text, an optional source URL and style, and a list of section links, forwarding
 * all author properties to its AuthorCore.
 */
package flipboard.model

class StatusItem<T>(
    core: ItemCore<T>,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    val author: AuthorCore,
    val style: String?
) : ValidItem<T>("status", core), AuthorInterface {

    override val authorDisplayName get() = author.authorDisplayName

    override val authorImage get() = author.authorImage

    override val authorSectionLink get() = author.authorSectionLink

    override val authorUsername get() = author.authorUsername
}
