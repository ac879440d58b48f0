/*
 * Base for section cover entries in a package feed. Reads the cover item's image, text and author
 * fields once, at construction, into read-only properties.
 */
package app.cynono

import app.ui.getAttributionDomain
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

abstract class SectionCoverPackageItem(
    viewType: SectionFeedAdapter.FeedViewTypes.ViewType,
    val coverItem: SectionCoverItem<FeedItem>
) : PackageItem(viewType, isInvalid = false, isList = false, isListItem = false, sectionCover = null), ItemMarker {
    val image: ValidImage? = coverItem.image
    /**
     * Attribution falls back in order: explicit image attribution, then the image's own
     * attribution, then the domain of the image's original URL. If all are absent it is null.
     */
    val attribution: String? = coverItem.imageAttribution ?: coverItem.image?.attribution ?: coverItem.image?.originalURL?.let { getAttributionDomain(it) }
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorSectionLink: ValidSectionLink? = coverItem.authorSectionLink
    val authorImage: ValidImage? = coverItem.authorImage
}
