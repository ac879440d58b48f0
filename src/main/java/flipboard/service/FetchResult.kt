package flipboard.service

import flipboard.model.FeedItem

/**
 * Holds the items resulting from a fetch together with flags about its state.
 *
 * @param resultItems the items resulting from the fetch
 */
internal class FetchResult(
    val resultItems: List<FeedItem>,
    var shouldFindNewTocItem: Boolean,
    var notifiedFetchEnd: Boolean = false,
)
