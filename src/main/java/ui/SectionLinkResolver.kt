package ui

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink

object SectionLinkResolver {
    /** The section of the curator of [item]: its author, else the magazine it was flipped into. */
    @JvmStatic
    fun resolve(item: FeedItem): ValidSectionLink? =
        (item.authorSectionLink ?: item.magazineSectionLink)?.toValidSectionLink()
}
