/*
 * Turns raw FeedItem records into typed ValidItem models and yields null whenever a field that a
 * model requires is missing. Callers enter through toValidItem, which passes to
 * toValidItemIgnoringAds. That function dispatches on the type string. Most branches first build a
 * shared ItemCore with getValidCore and then add their own fields. Group and activity items
 * recurse into toValidItem for their children. The "feed" branch reads and may add to the section
 * store on FlipboardManager.instance, so converting an item can change that shared state.
 */
package flipboard.model

import util.logNonFatal
import flipboard.service.FlipboardManager
import util.nullIfEmpty
import util.trimToNull

/**
 * getValidCore uses this when an item carries no contentQuality of its own.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * This is null as soon as any link in the customizer chain is null, and style below works the same
 * way.
 */
val FeedItem.displaySize get() = this.customizer?.customizations?.itemRenderHints?.size

val FeedItem.style get() = this.customizer?.customizations?.itemRenderHints?.style

/**
 * A new AuthorCore is built on each read, and a section link or image that fails conversion
 * becomes null there.
 */
val FeedItem.author: AuthorCore
    get() {
        return AuthorCore(
            authorDisplayName,
            authorSectionLink?.toValidSectionLink(),
            authorImage?.toValidImage(),
            authorUsername,
        )
    }

val FeedItem.postItemCore: PostItemCore<FeedItem>?
    get() {
        // Only inline items flagged isImage contribute, and when inlineItems is null this gives an
        // empty list.
        val inlinedImages: Iterable<Image> = inlineItems
            ?.filter { it.isImage }
            ?.mapNotNull { it.image }
            .orEmpty()
        val feedItemImage: Iterable<Image> = listOfNotNull(this.inlineImage)
        // The item's own inlineImage comes first. For example, one inlineImage plus two image
        // inline items gives three, and any of them that toValidImage rejects are dropped when
        // PostItemCore is built.
        val images = feedItemImage + inlinedImages
        // A null or blank title makes the whole getter return null, which in turn rejects the post
        // and roundup branches that require it.
        val title = title?.takeIf { it.isNotBlank() } ?: return null
        return PostItemCore(
            title = title,
            text = strippedExcerptText,
            sourceAMPUrl = sourceAMPURL,
            images = images.mapNotNull { image -> image.toValidImage() },
            videos = inlineItems
                ?.filter { it.isVideo }
                ?.mapNotNull { it.toValidItem() }
                ?.filterIsInstance(VideoItem::class.java),
        )
    }

/**
 * This gives null when id is null, and every branch depends on it. A dateCreated of zero or less
 * becomes a null timestamp. A header is taken only from the first referring item, and only if that
 * item is a status.
 */
fun FeedItem.getValidCore(isInGroup: Boolean) = id?.let { id ->
    ItemCore(
        id = id,
        index = positionInFeed,
        rawJson = this,
        rawJsonHeaderItem = referredByItems?.getOrNull(0)?.takeIf { it.isStatus }?.toStatusItem(isInGroup),
        isInGroup = isInGroup,
        service = service,
        itemTimestampMillis = dateCreated.takeIf { it > 0 },
        contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT,
        itemSize = displaySize?.toValidItemSize(),
        sourceDomain = sourceDomain,
        onMoreLikeThisClickUrl = moreStoriesSectionLink?.toValidSectionLink(),
        hasPaywall = paywall,
    )
}

/**
 * The when is exhaustive over the three sizes, so a new source size will not compile until it is
 * mapped here.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.Size {
    return when (this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }
}

/**
 * The return null inside let exits toStatusItem itself, so blank or missing text rejects the
 * status even though a core exists.
 */
fun FeedItem.toStatusItem(isInGroup: Boolean): StatusItem<FeedItem>? = getValidCore(isInGroup)?.let { itemCore ->
    StatusItem(
        core = itemCore,
        sourceUrl = sourceURL,
        text = text?.takeIf { it.isNotBlank() } ?: return null,
        sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() } ?: emptyList(),
        author = author,
        style = style,
    )
}

fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    val ad = flintAd
    val nonAdItem = toValidItemIgnoringAds(isInGroup) ?: return null
    // A non-clickable item is returned without its ad data even when flintAd is set, so only
    // clickable items get wrapped as NativeAdItem.
    if (ad == null || nonAdItem !is ValidClickableItem<*>) return nonAdItem
    return NativeAdItem(
        item = nonAdItem,
        adMetrics = ad,
        clickBeaconUrl = clickValue,
        clickTrackingUrls = clickTrackingUrls.orEmpty(),
    )
}

/**
 * Because let is inline, each return null inside these lambdas leaves this whole function. In the
 * "feed" branch, getOrCreateSection runs only after title and remoteid are found non-null.
 */
private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): ValidItem<FeedItem>? = when (type) {
    "status" -> toStatusItem(isInGroup)
    "feed" -> getValidCore(isInGroup)?.let { itemCore ->
        SectionLinkItem(
            core = itemCore,
            sourceUrl = this.sourceURL ?: "https://site.example",
            title = title ?: return null,
            sectionLink = FlipboardManager.instance.sectionStore
                .getOrCreateSection(
                    remoteId = remoteid ?: return null,
                    feedType = feedType,
                    title = title,
                    service = service,
                    imageUrl = imageUrl,
                    hidden = false,
                )
                ?.toValidSectionLink() ?: return null,
            feedType = feedType,
            image = image?.toValidImage(),
            author = author,
            isStoryboardSection = isStoryboardSection,
            followers = section?.followers ?: followers,
        )
    }
    "post" -> {
        // A null or empty similarItems gives a PostItem. Otherwise the same fields build a
        // RoundupItem.
        if (similarItems.isNullOrEmpty()) {
            getValidCore(isInGroup)?.let { itemCore ->
                PostItem(
                    base = itemCore,
                    sourceUrl = sourceURL ?: return null,
                    author = author,
                    core = postItemCore ?: return null,
                )
            }
        } else {
            getValidCore(isInGroup)?.let { itemCore ->
                RoundupItem(
                    base = itemCore,
                    author = author,
                    core = postItemCore ?: return null,
                    sourceUrl = sourceURL ?: return null,
                )
            }
        }
    }
    "activity" -> getValidCore(isInGroup)?.let { itemCore ->
        ActivityItem(
            base = itemCore,
            author = author,
            refersTo = refersTo?.toValidItem() ?: return null,
        )
    }
    "image" -> getValidCore(isInGroup)?.let { itemCore ->
        ImageItem(
            core = itemCore,
            sourceUrl = sourceURL ?: return null,
            image = availableImage?.toValidImage() ?: return null,
            title = title ?: primaryItem.plainText ?: strippedExcerptText ?: urls?.firstOrNull(),
            author = author,
            adMetricValues = adMetricValues?.toValidAdMetrics(),
        )
    }
    "video" -> toVideoItem(isInGroup)
    "album" -> getValidCore(isInGroup)?.let { itemCore ->
        AlbumItem(
            base = itemCore,
            author = author,
            title = strippedTitle?.trimToNull() ?: return null,
            description = description?.trimToNull(),
            images = items?.filter { it.isImage }
                ?.mapNotNull { it.image?.toValidImage() }
                ?.nullIfEmpty()
                ?: return null,
            sourceUrl = sourceURL ?: return null,
        )
    }
    "group" -> getValidCore(isInGroup)?.let { itemCore ->
        FranchiseItem(
            core = itemCore,
            title = customizer?.customizations?.title ?: title,
            items = items
                ?.mapNotNull { it.toValidItem(isInGroup = true) }
                ?.nullIfEmpty() ?: return null,
            sectionLink = detailSectionLink?.toValidSectionLink(),
            numbered = customizer?.customizations?.itemRenderHints?.numbered ?: false,
            description = customizer?.customizations?.text ?: description,
            style = style,
            preferredLayoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle,
            groupType = groupType,
        )
    }
    "section" -> getValidCore(isInGroup)?.let { itemCore ->
        SectionLinkItem(
            core = itemCore,
            sourceUrl = sourceURL ?: "https://site.example",
            title = title ?: return null,
            sectionLink = detailSectionLink?.toValidSectionLink() ?: return null,
            feedType = section?.feedType,
            image = section?.tileImage?.toValidImage(),
            author = author,
            isStoryboardSection = isStoryboardSection,
            followers = section?.followers ?: followers,
        )
    }
    "audio" -> {
        // The audio may sit on the item itself or on its first inline item
        val actualItem = takeIf { !it.audioURL.isNullOrBlank() }
            ?: inlineItems?.firstOrNull()?.takeIf { !it.audioURL.isNullOrBlank() }
        // The URL, title and artist come from whichever item held the audio. Album, description
        // and image still come from the outer item even when the audio sits on its first inline
        // item.
        actualItem?.let { item ->
            getValidCore(isInGroup)?.let { itemCore ->
                AudioItem(
                    base = itemCore,
                    author = author,
                    audioUrl = item.audioURL ?: return null,
                    title = item.strippedTitle?.trimToNull(),
                    artist = item.artist?.trimToNull(),
                    album = postedBy?.trimToNull(),
                    description = description?.trimToNull(),
                    image = albumArtImage?.toValidImage(),
                )
            }
        }
    }
    "sectionCover" -> getValidCore(isInGroup)?.let { itemCore ->
        SectionCoverItem(
            core = itemCore,
            sectionId = section?.remoteid ?: return null,
            title = title ?: return null,
            image = section?.tileImage?.toValidImage(),
            imageAttribution = imageAttribution?.trimToNull(),
            description = description,
            author = author,
        )
    }
    else -> getValidCore(isInGroup)?.let { itemCore ->
        UnknownItem(
            core = itemCore,
            sourceUrl = sourceURL ?: return null,
        ).also {
            // Logging happens only after the item is built, so an unknown type without a sourceURL
            // is dropped with no log.
            logNonFatal(IllegalArgumentException("Trying to convert unknown item type: $type"))
        }
    }
}

/**
 * Only the exact domain "youtube.com" picks the YouTube model, and its author comes from
 * primaryItem only when service is "youtube".
 */
fun FeedItem.toVideoItem(isInGroup: Boolean): VideoItem<FeedItem>? {
    return if (sourceDomain == "youtube.com") {
        getValidCore(isInGroup)?.let { itemCore ->
            VideoYoutubeItem(
                base = itemCore,
                videoTitle = title ?: return null,
                videoDescription = description,
                videoPoster = posterImage?.toValidImage(),
                author = if (service == "youtube") primaryItem.author else author,
                sourceUrl = sourceURL ?: return null,
            )
        }
    } else {
        // sourceUrl is checked before videoUrl, so the fallback chain of h264URL, videoSiteURL and
        // sourceURL always ends with a non-null value. A duration of zero or less becomes null.
        getValidCore(isInGroup)?.let { itemCore ->
            VideoUrlItem(
                base = itemCore,
                sourceUrl = sourceURL ?: return null,
                videoTitle = title ?: return null,
                videoDescription = description,
                videoPoster = posterImage?.toValidImage(),
                author = author,
                duration = duration.takeIf { it > 0 },
                mimeType = mimeType,
                videoUrl = h264URL ?: videoSiteURL ?: sourceURL ?: return null,
            )
        }
    }
}

/**
 * The extension above compiles to a static toValidItem(FeedItem, boolean) with the same JVM
 * signature, so this wrapper needs its own JVM name to avoid a clash.
 */
@JvmName("toValidItemOf")
fun toValidItem(item: FeedItem, isInGroup: Boolean): ValidItem<FeedItem>? = item.toValidItem(isInGroup)
