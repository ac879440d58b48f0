/*
 * Classifies feed items by the "item_why" and "franchise_source" entries in their additionalUsage
 * map, and every property returns false when that map is null.
 */
package app.ui

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * True for both follow reasons, flip and like, which the next two properties split apart.
 */
val FeedItem.isFromSocialFollow
    get() = additionalUsage?.let { common ->
        common["item_why"] == "person_follow" || common["item_why"] == "person_follow_like"
    } ?: false

val FeedItem.isFromSocialFollowFlip
    get() = additionalUsage?.let { common ->
        common["item_why"] == "person_follow"
    } ?: false

val FeedItem.isFromSocialFollowLike
    get() = additionalUsage?.let { common ->
        common["item_why"] == "person_follow_like"
    } ?: false

// A follow-driven item whose franchise source is not among the user's own sections.
val FeedItem.isPhantomFollow: Boolean
    get() {
        val itemWhy = additionalUsage?.get("item_why") as? String
        // Matches any reason containing "follow" in any case, which is broader than the exact
        // values above; an item_why that is not a string never matches.
        if (itemWhy?.contains("follow", ignoreCase = true) == true) {
            val franchiseSource = additionalUsage?.get("franchise_source") as? String
            if (franchiseSource != null) {
                val sections = FlipboardManager.instance.user.sections
                // True only when none of the user's sections shares the remote id, so an item with
                // no franchise_source is never counted as a phantom follow.
                return sections.none { Section.isSameRemoteId(it.remoteId, franchiseSource) }
            }
        }
        return false
    }
