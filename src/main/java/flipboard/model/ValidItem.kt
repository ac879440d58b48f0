/*
 * Models feed items that passed validation, with T as the type of the raw item each was built
 * from. ValidItem keeps an ItemCore of the fields every type shares and reads them through getters
 * on core. ValidClickableItem adds the url a tap opens; posts, roundups, albums and videos build
 * on it, while activity and audio items extend ValidItem directly. Each author-carrying type gets
 * its author fields by delegating AuthorInterface to its AuthorCore. NativeAdItem wraps another
 * valid item, reusing its type and core, and casts it to ValidClickableItem.
 */
package flipboard.model

/**
 * An item checked to hold what its type needs to be shown; [core] keeps the raw item it was made from.
 */
abstract class ValidItem<out T>(val type: String, open val core: ItemCore<T>) {

    /**
     * The size that the core carries as itemSize; displaySize can still be null when the core has
     * none.
     */
    enum class Size { Small, Medium, Large, Undefined }

    /**
     * Every property below reads the open core on each access, so a subclass that overrides core
     * changes all of them.
     */
    val id: String get() = core.id
    val positionInFeed: Int? get() = core.index
    /**
     * Renaming this getter to legacyItem() frees the JVM name getLegacyItem for the function
     * below; without it the two would clash.
     */
    @get:JvmName("legacyItem")
    val legacyItem: T get() = core.rawJson
    fun getLegacyItem(): T = legacyItem
    /**
     * UnsafeVariance lets the out parameter T appear as StatusItem's type argument here.
     */
    val headerItem: StatusItem<@UnsafeVariance T>? get() = core.rawJsonHeaderItem
    val isInGroup: Boolean get() = core.isInGroup
    val service: String? get() = core.service
    val contentQuality: String get() = core.contentQuality
    val displaySize: Size? get() = core.itemSize
    val sourceDomain: String? get() = core.sourceDomain
    /**
     * Milliseconds, or null when the core has no timestamp.
     */
    val dateCreated: Long? get() = core.itemTimestampMillis
    val hasPaywall: Boolean get() = core.hasPaywall
}

/**
 * What every valid item has, whatever its type.
 */
data class ItemCore<out T>(
    val id: String,
    val index: Int?,
    val rawJson: T,
    val rawJsonHeaderItem: StatusItem<@UnsafeVariance T>?,
    val isInGroup: Boolean,
    val service: String?,
    val itemTimestampMillis: Long?,
    val contentQuality: String,
    val itemSize: ValidItem.Size?,
    val sourceDomain: String?,
    val onMoreLikeThisClickUrl: ValidSectionLink?,
    val hasPaywall: Boolean,
)

/**
 * An item that opens its [sourceUrl] (or [ampUrl]) when tapped.
 */
abstract class ValidClickableItem<out T>(
    type: String,
    core: ItemCore<T>,
    val sourceUrl: String,
    val ampUrl: String? = null,
) : ValidItem<T>(type, core)

/**
 * The author fields that post, activity, album, audio and video items expose by delegating to
 * their AuthorCore.
 */
interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}

/**
 * authorUsername defaults to null, so callers that have no username can leave it out.
 */
data class AuthorCore(
    override val authorDisplayName: String?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorImage: ValidImage?,
    override val authorUsername: String? = null,
) : AuthorInterface

/**
 * The text, images and videos of a post or a roundup.
 */
class PostItemCore<out T>(
    val title: String,
    val text: String?,
    val sourceAMPUrl: String?,
    val images: List<ValidImage>?,
    val videos: List<VideoItem<*>>?,
)

/**
 * Open so RoundupItem can reuse it with type "roundup"; otherwise the type is "post" and the AMP
 * url comes from the PostItemCore.
 */
open class PostItem<out T>(
    base: ItemCore<T>,
    sourceUrl: String,
    val author: AuthorCore,
    core: PostItemCore<T>,
    type: String = "post",
) : ValidClickableItem<T>(type, base, sourceUrl, core.sourceAMPUrl), AuthorInterface by author {
    /**
     * Here core is the PostItemCore constructor parameter, which shadows ValidItem.core, so these
     * fields are copied once at construction.
     */
    val title: String = core.title
    val text: String? = core.text
    val images: List<ValidImage>? = core.images
    val videos: List<VideoItem<*>>? = core.videos
}

/**
 * A post that comes with similar stories from other sources.
 */
class RoundupItem<out T>(
    base: ItemCore<T>,
    author: AuthorCore,
    core: PostItemCore<T>,
    sourceUrl: String,
) : PostItem<T>(base, sourceUrl, author, core, "roundup")

/**
 * Someone's activity (a flip, a like...) on the item it [refersTo].
 */
class ActivityItem<out T>(
    base: ItemCore<T>,
    val author: AuthorCore,
    val refersTo: ValidItem<T>,
) : ValidItem<T>("activity", base), AuthorInterface by author

/**
 * Clickable with type "album", opening sourceUrl.
 */
class AlbumItem<out T>(
    base: ItemCore<T>,
    val author: AuthorCore,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    sourceUrl: String,
) : ValidClickableItem<T>("album", base, sourceUrl), AuthorInterface by author

/**
 * Not clickable: it has type "audio" and plays audioUrl instead of opening a page.
 */
class AudioItem<out T>(
    base: ItemCore<T>,
    val author: AuthorCore,
    val audioUrl: String,
    val title: String?,
    val artist: String?,
    val album: String?,
    val description: String?,
    image: ValidImage?,
) : ValidItem<T>("audio", base), AuthorInterface by author {
    /**
     * Stores the image parameter under the name albumArtImage.
     */
    val albumArtImage: ValidImage? = image
}

/**
 * Both subclasses get type "video"; only VideoUrlItem passes a duration, so it is null for YouTube
 * videos.
 */
abstract class VideoItem<out T>(
    base: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val description: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val duration: Int?,
) : ValidClickableItem<T>("video", base, sourceUrl), AuthorInterface by author

class VideoYoutubeItem<out T>(
    base: ItemCore<T>,
    videoTitle: String,
    videoDescription: String?,
    videoPoster: ValidImage?,
    author: AuthorCore,
    sourceUrl: String,
) : VideoItem<T>(base, sourceUrl, videoTitle, videoDescription, videoPoster, author, null)

/**
 * Holds a direct videoUrl to play, with its mimeType when known, besides the page sourceUrl.
 */
class VideoUrlItem<out T>(
    base: ItemCore<T>,
    sourceUrl: String,
    videoTitle: String,
    videoDescription: String?,
    videoPoster: ValidImage?,
    author: AuthorCore,
    duration: Int?,
    val mimeType: String?,
    val videoUrl: String,
) : VideoItem<T>(base, sourceUrl, videoTitle, videoDescription, videoPoster, author, duration)

/**
 * A clickable item sold as an ad: [adMetrics] are fired as it is seen and tapped.
 */
class NativeAdItem<out T>(
    val item: ValidItem<T>,
    val adMetrics: Ad,
    val clickBeaconUrl: String?,
    val clickTrackingUrls: List<String>,
) : ValidClickableItem<T>(
    item.type,
    item.core,
    (item as ValidClickableItem<*>).sourceUrl,
    item.ampUrl,
)
