/*
 * A predicate that keeps only FeedItems that are not section covers.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object SectionNonCoverFilter : (FeedItem) -> Boolean {
    override fun invoke(it: FeedItem) = !it.isSectionCover
}
