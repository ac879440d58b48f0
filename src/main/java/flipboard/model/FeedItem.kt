/*
 * Models one feed entry sent by the server and derives display and behaviour choices from its
 * fields: which image or URL to show, which caption and attribution apply, section links, ad sizes
 * and type checks. It also builds brand-safety sets that it gathers recursively from its child
 * items and inline items. Several values are computed once and then cached, among them plain text,
 * stripped title, stripped excerpt and the parsed VAST document. Social commentary lives in a
 * lazily created object. setNewCommentary, setActivity, setShared and setLiked replace or change
 * it and then notify weakly held observers from inside FlipboardManager.runOnMainThread. Most
 * feed-specific fields are marked transient, so serializers that honor the modifier skip them.
 */
package flipboard.model

import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import util.DisplayUtils
import util.LazyVar
import util.StringUtil
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.BrandSafetyKeywordExtractor
import flipboard.gui.section.item.DiscoveryModuleStyle
import flipboard.service.AdTracker
import flipboard.service.AppConfig
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.UrlUtils
import flipboard.service.User2
import app.ui.SocialActions
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.abs

/**
 * Most fields read here, such as type, service, id, the images, sectionLinks and the can-like or
 * can-share flags, are not declared in this class and come through ItemFromServer.
 */
class FeedItem : ItemFromServer {

    /**
     * Cached properties
     */
    @delegate:Transient
    val itemForFlipboardLike: FeedItem? by lazy(FeedItemItemForFlipboardLikeClosure2(this))
    @delegate:Transient
    val plainText: String? by lazy(FeedItemPlainTextClosure2(this))
    @delegate:Transient
    val strippedTitle: String? by lazy(FeedItemStrippedTitleClosure2(this))
    /**
     * Built on first read from excerptText: HTML is stripped, then line breaks and tabs in the
     * first 80 characters become spaces. If excerptText is null the field stays null and the next
     * read tries again.
     */
    var strippedExcerptText: String? = null
        @Synchronized get() {
            if (field == null) {
                excerptText?.let {
                    // After the stripped copy is stored, the raw excerpt is cleared, so from then
                    // on this field is the only copy of the text.
                    field = stripInitialIndentsAndNewlines(StringUtil.stripHTML(it))
                    setExcerptText(null)
                }
            }
            return field
        }

    /**
     * Observers are held weakly and notified when the commentary changes
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by LazyVar(FeedItemCommentaryClosure2)
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyVar(FeedItemCommentaryChangedObserversClosure2)
    @Transient
    private var activityExpires: Long = 0

    /**
     * Feed-item specific fields
     */
    @Transient
    var adHolder: AdTracker.AdItemData? = null
    @Transient
    var advertiserName: String? = null
    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null
    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null
    @Transient
    var discoModStyle: DiscoveryModuleStyle = DiscoveryModuleStyle.CAROUSEL
    @Transient
    var hideAvatar: Boolean = false
    @Transient
    var hideCaptionInAttribution: Boolean = false
    @Transient
    var isBrandSafetyAd: Boolean = false
    @Transient
    var isSponsoredByBrand: Boolean = false
    var itemInsertIndex: Int = 0
    var logoUrl: String? = null

    // Keep track of the item's parent
    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var positionInFeed: Int? = null

    @Transient
    var presentedBy: String? = null
    @Transient
    var referUrl: String? = null

    // Sponsored Post Options
    var sponsor: String? = null
    @Transient
    var sponsorUrl: String? = null
    @Transient
    var sponsoredBy: String? = null
    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null
    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null
    @Transient
    var sponsoredUrlClickout: Boolean = false
    @Transient
    var hideCaretIcon: Boolean = false

    /**
     * The VAST document of a video ad, read from its [VAST] xml.
     */
    @delegate:Transient
    val vast: Vast? by lazy { VAST?.let { Vast.parse(it) } }

    constructor() : super()

    constructor(type: String) : super(){
        this.type = type
    }

    /**
     * Builds an author-style item from a section link. Of the image's arguments only the second is
     * filled, with the link's image URL.
     */
    constructor(link: FeedSectionLink) : super() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    /**
     * Case-sensitive match on the service name.
     */
    val isAttributionTweet: Boolean
        get() {
            if ("twitter" == service) {
                return true
            }
            return false
        }

    val isAttributionLike: Boolean
        get() {
            if (isType("like")) {
                return true
            }
            return false
        }

    /**
     * A status item that does not come from twitter.
     */
    val isAttributionAdd: Boolean
        get() = !isAttributionTweet && isType("status")

    val isAttributionYouTube: Boolean
        get() = "youtube.com" == sourceDomain

    /**
     * Picks the first valid image: the section tile, a video poster, an album sub item image,
     * then the inline, album art and main image.
     */
    val availableImage: Image?
        get() {
            // A section item returns its tile image even when that is null or invalid, so the
            // later candidates are never tried for sections.
            if (isSection()) {
                return section?.tileImage
            }
            // An invalid poster does not end the search; it falls through to the album and plain
            // image candidates.
            if (isVideo() && posterImage != null && posterImage?.isValid == true) {
                return posterImage
            }
            if (isAlbum()) {
                // Each sub item is mapped to an image by the closure, and the lazy sequence stops
                // at the first valid one.
                val albumSubItemImage = items?.asSequence()
                    ?.map(FeedItemAvailableImageAlbumSubItemImageClosure)
                    ?.firstOrNull { it != null && it.isValid }
                if (albumSubItemImage != null) {
                    return albumSubItemImage
                }
            }
            // Array order sets priority: inlineImage before albumArtImage before image, and the
            // first non-null valid one wins.
            arrayOf(inlineImage, albumArtImage, image).forEach {
                if (it != null && it.isValid) {
                    return it
                }
            }
            return null
        }

    /**
     * Uses flipboardSocialId only when the social service resolves to flipboard and that id is
     * set; otherwise the plain id.
     */
    val itemActivityId: String?
        get() {
            val socialServiceName = socialServiceName()
            if ("flipboard" == socialServiceName && flipboardSocialId != null) {
                return flipboardSocialId
            }
            return id
        }

    val isLiked: Boolean
        get() {
            // Without an account for the resolved social service, the item counts as not liked.
            val account = FlipboardManager.instance.currentUserAccount.getAccount(socialServiceName())
            return account?.let {
                SocialActions.isLiked(commentary, account)
            }  ?: false
        }

    /**
     * Returns the first link whose type matches, or null when sectionLinks is null or holds no
     * match; the named link properties below differ only in the type string.
     */
    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        return sectionLinks?.firstOrNull {
            it.isType(sectionLinkType)
        }
    }

    private val isComment: Boolean
        get() = "comment" == type

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    /**
     * Unlike the other link properties, this one matches on two fields and does not go through
     * isType.
     */
    val optOutSectionLink: FeedSectionLink?
        get() = sectionLinks?.firstOrNull {
            it.type == "subsection" && it.linkType == "feature"
        }

    /**
     * Every topic link in list order, and an empty list rather than null when there are no links.
     */
    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()

    val relatedTopicTags: List<String>
        get() = relatedTopics.map { it.topicTag }

    /**
     * The first referring item that is not a comment, or this item.
     */
    val primaryItem: FeedItem
        get() {
            // With no referring items, or only comments, the item is its own primary.
            // hasServiceItem and captionItem use an identity check against this to tell whether a
            // separate referrer exists.
            referredByItems?.let { referredByItems ->
                referredByItems.firstOrNull {
                    !it.isComment
                }?.let {
                    return it
                }
            }
            return this
        }

    fun canFetchActivity(): Boolean {
        // Both conditions are needed: the type must be listed in UrlUtils.activityTypes and the
        // item must allow fetching commentary.
        return UrlUtils.activityTypes.contains(type) && canFetchCommentary
    }

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null }
                ?: false
    }

    fun hasSocialContext(): Boolean {
        // A status item counts even with no referrers, and a null referredByItems counts as none.
        return isStatus() || referredByItems?.isNotEmpty() ?: false
    }

    val captionText: String?
        get() {
            // A retweet primary item gives no caption at all.
            if (primaryItem.isRetweetText) {
                return null
            }

            val isOwnAttribution = primaryItem.isAttributionTweet && !primaryItem.isRetweetText &&
                    primaryItem.findOriginal() != primaryItem
            val firstAttribution = referredByItems?.firstOrNull()

            // There are three sources, tried in order. The first is the item's own text when the
            // primary is a twitter item whose original is a different item. The second is the
            // first referrer's text when it adds something beyond the title. Otherwise
            // captionItem's text is used.
            val captionText: String? = if (isOwnAttribution) {
                plainText
            } else if (firstAttribution != null && !firstAttribution.isType("comment") &&
                    !firstAttribution.plainText.isNullOrEmpty() && !firstAttribution.isRetweetText &&
                    (title.isNullOrEmpty() || !title.equals(firstAttribution.plainText, ignoreCase = true))) {
                // Example: with title "Hello" and referrer text "hello", the two are equal
                // ignoring case, so this branch is skipped and captionItem is tried instead.
                firstAttribution.plainText
            } else {
                captionItem?.text
            }

            // A caption that matches Patterns.WEB_URL as a whole is only a link and is dropped,
            // giving null.
            return captionText?.takeIf {
                !Patterns.WEB_URL.matcher(it).matches()
            }
        }

    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    /**
     * True when any of inlineImage, albumArtImage or image allows cover display. Unlike
     * availableImage, it applies no validity check and ignores posters and album children.
     */
    fun canShowOnCover(): Boolean {
        inlineImage?.run {
            if (canShowOnCover()) {
                return true
            }
        }
        albumArtImage?.run {
            if (canShowOnCover()) {
                return true
            }
        }
        image?.run {
            if (canShowOnCover()) {
                return true
            }
        }
        return false
    }

    /**
     * True when the image covers the given fraction of the screen and its aspect ratio is close to it.
     */
    fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
        val availableImage = availableImage ?: return false
        // Any positive nsfw value rules out full bleed.
        if (nsfw > 0) {
            return false
        }
        val density = FlipboardManager.instance.appResources.displayMetrics.density
        // Target size in density-independent units. Example: a 1080-pixel-wide screen with
        // widthFraction 1 and density 3 gives 360.
        val width = DisplayUtils.getScreenWidth() * widthFraction / density
        val height = DisplayUtils.getScreenHeight() * heightFraction / density
        // An image smaller than the target in either dimension is rejected before the aspect
        // check.
        if (availableImage.original_width < width || availableImage.original_height < height) {
            return false
        }
        if (!availableImage.canShowFullBleed()) {
            return false
        }
        // Example: a 360 by 640 target has ratio 0.5625. An image with aspect ratio 0.6 differs by
        // 0.0375 and passes only when imageMaxFullBleedRatioDifference is larger than that.
        return abs(availableImage.aspectRatio() - width / height) < AppConfig.getSettings().imageMaxFullBleedRatioDifference
    }

    fun canLike(service: ConfigService): Boolean {
        // Needs both the service's support for likes and the item's own canLike flag.
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        // Unlike also requires everything that canLike(service) requires.
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    fun canShare(service: ConfigService): Boolean {
        // Besides both share flags, the service must provide at least one share button title key.
        return canShare && service.canShare &&
                (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    val canMute: Boolean
        get() = !sourceDomain.isNullOrBlank() &&
                !AppConfig.getSettings().muteImmuneDomainList.contains(sourceDomain)

    val isMraidFullBleed: Boolean
        get() {
            // A 1 by 1 size marks full bleed. For mraid-adx the first entry of dfp_ad_sizes is
            // checked; for mraid, the item's size is checked.
            if (isType("mraid-adx")) {
                val size = dfp_ad_sizes?.first()
                size?.run {
                    if (width == 1 && height == 1) {
                        return true
                    }
                }
            }

            // An mraid-adx item whose first size is not 1 by 1 ends here with false, because its
            // type is not mraid.
            if (!isType("mraid")) {
                return false
            }

            if (size?.width != 1) {
                return false
            }
            if (size?.height != 1) {
                return false
            }
            return true
        }

    /**
     * Whether AMP or plain URLs are compared depends on other being AMP, not on this item. Each
     * side falls back to its refersTo item's URL when its own is null.
     */
    fun hasSameSourceUrl(other: FeedItem): Boolean {
        if (other.isAMP) {
            var sourceAMPURL = sourceAMPURL
            if (sourceAMPURL == null) {
                sourceAMPURL = refersTo?.sourceAMPURL
            }

            var otherSourceAmpURL = other.sourceAMPURL
            if (otherSourceAmpURL == null) {
                otherSourceAmpURL = other.refersTo?.sourceAMPURL
            }

            // A null URL on this side gives false, even when the other side is null too.
            return sourceAMPURL?.run {
                this == otherSourceAmpURL
            } ?: false
        } else {
            var sourceURL = sourceURL
            if (sourceURL == null) {
                sourceURL = refersTo?.sourceURL
            }

            var otherSouruceUrl = other.sourceURL
            if (otherSouruceUrl == null) {
                otherSouruceUrl = other.refersTo?.sourceURL
            }

            return sourceURL?.run {
                this == otherSouruceUrl
            } ?: false
        }
    }

    val isAMP: Boolean
        get() = !TextUtils.isEmpty(sourceAMPURL)

    /**
     * GIFs always use the large URL; otherwise the best fit for the given size.
     */
    fun getBestUrl(width: Int, height: Int): String? {
        availableImage?.run {
            largeURL?.let { largeUrl ->
                val ext = StringUtil.getFileExtension(largeUrl)
                // The MIME type is guessed only from the large URL's file extension. A gif type
                // returns the large URL without any size fitting.
                val contentType = StringUtil.getMimeType(null, ext)
                if (contentType != null && contentType.contains("gif")) {
                    return largeUrl
                }
            }
            // For other images, the image chooses its best-fitting URL for the requested size;
            // with no available image the result is null.
            return getBestFitUrl(width, height)
        }
        return null
    }

    fun getLargestUrl(): String? {
        // Integer.MAX_VALUE for both sides asks for the best fit to the largest possible size.
        return getBestUrl(Integer.MAX_VALUE, Integer.MAX_VALUE)
    }

    val captionItem: FeedItem?
        get() {
            val primaryItem = primaryItem
            val strippedPrimaryItemPlainText = primaryItem.plainText

            // Returns the primary item only when it is a separate referrer whose plain text is
            // non-empty and differs, ignoring case, from this item's title.
            if (primaryItem !== this && !TextUtils.isEmpty(strippedPrimaryItemPlainText) && !title.equals(strippedPrimaryItemPlainText, ignoreCase = true)) {
                return primaryItem
            }
            return null
        }

    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    val imageUrl: String?
        get() {
            // A video with a poster returns the poster's URL even when that URL is null, and the
            // later candidates are never tried.
            if (isVideo() && posterImage != null) {
                return posterImage?.image
            }
            if (isAlbum()) {
                // Album children are searched through their own imageUrl, so nested albums resolve
                // recursively, and the first non-null URL wins.
                items?.let { items ->
                    val imageUrls = items.mapNotNull { it.imageUrl }
                    if (imageUrls.isNotEmpty()) {
                        return imageUrls[0]
                    }
                }
            }
            // Sizes are tried before images: all medium URLs, then all large, then all small. So a
            // medium album-art URL beats a large inline one.
            return inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
                ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
                ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
        }

    val videoUrl: String?
        get() = videoSiteURL ?: sourceURL

    /**
     * Starts with this item's image, then adds those of inline image items, skipping missing and
     * noCrop images. The list is capped at maxImagesToGet, so 0 gives an empty list.
     */
    fun getCroppableImages(maxImagesToGet: Int): List<Image> {
        val inlineImageItems = inlineItems?.filter { it.isImage() } ?: emptyList()
        return (listOf(this) + inlineImageItems)
            .mapNotNull { it.availableImage }
            .filter { !it.noCrop() }
            .take(maxImagesToGet)
    }

    /**
     * Merged topic tags of this item, its items and its inline items.
     */
    val brandSafetyAdjacentTopics: Set<String>
        get() = mutableSetOf<String>().apply {
            addAll(relatedTopicTags)
            // Recursion goes through each child's own property, so nested items at any depth
            // contribute, and the set drops duplicates.
            items?.forEach {
                addAll(it.brandSafetyAdjacentTopics)
            }
            inlineItems?.forEach {
                addAll(it.brandSafetyAdjacentTopics)
            }
        }

    /**
     * Merged brand safety tags of this item, its items and its inline items.
     */
    val brandSafetyTags: Set<String>
        get() = mutableSetOf<String>().apply {
            // A missing brandSafety entry, or one that is not an ArrayList, adds nothing.
            addAll((additionalUsage?.get("brandSafety") as? ArrayList<String>) ?: emptyList())
            items?.forEach {
                addAll(it.brandSafetyTags)
            }
            inlineItems?.forEach {
                addAll(it.brandSafetyTags)
            }
        }

    /**
     * Merged brand safety keywords of this item, its items and its inline items, without the configured useless words.
     */
    val brandSafetyKeywords: Set<String>
        get() = mutableSetOf<String>().apply {
            // The stripped title is split by the extractor's split regex, and each piece is
            // cleaned by its cleanup regex and lowercased in the default locale.
            val brandSafetyKeywordsFromTitle = strippedTitle
                ?.let {
                    BrandSafetyKeywordExtractor.splitRegex.split(it, 0)
                }
                ?.map { uncleanString ->
                    BrandSafetyKeywordExtractor.cleanupRegex.replace(uncleanString, "")
                        .lowercase(Locale.getDefault())
                }
                ?: emptyList()
            addAll(brandSafetyKeywordsFromTitle)
            items?.forEach {
                addAll(it.brandSafetyKeywords)
            }
            inlineItems?.forEach {
                addAll(it.brandSafetyKeywords)
            }
            // Useless words are looked up by the default locale's language code and removed after
            // the children are merged, so they are removed from the children's keywords as well.
            val configUselessWords = ConfigSettings.getConfigSetting().getAdBrandSafetyUselessWords()[Locale.getDefault().language] ?: emptyList()
            removeAll(configUselessWords.map { it.lowercase(Locale.getDefault()) })
        }

    /**
     * These four read the extremes of dfp_ad_sizes and fall back to 300 wide and 250 high when the
     * list is null or empty. The width and height extremes may come from different entries.
     */
    val maxDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.maxOrNull() ?: 300

    val maxDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.maxOrNull() ?: 250

    val minDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.minOrNull() ?: 300

    val minDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.minOrNull() ?: 250

    val articleUrl: String?
        get() = article?.url

    val articlePartnerID: String?
        get() = article?.run {
            partnerID
        } ?: partnerID

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    val idString: String?
        get() = id?.run {
            toString()
        }

    /**
     * Follows original links first and originalFlip links otherwise, recursively, until it reaches
     * an item with neither. Example: A.original is B, B.originalFlip is C, and C has neither, so
     * A.findOriginal() returns C.
     */
    fun findOriginal(): FeedItem {
        original?.let { original ->
            original.findOriginal()?.let {
                return it
            }
        }
        return originalFlip?.findOriginal() ?: this
    }

    val contentConfigService: ConfigService?
        get() = contentService?.let { FlipboardManager.instance.getConfigServiceForSectionID(it) }

    fun setShared() {
        // Account lookup and update both run inside runOnMainThread. The account comes from
        // service directly, not from socialServiceName as in setLiked, and without an account
        // nothing changes and nobody is notified.
        FlipboardManager.instance.runOnMainThread {
            val account = FlipboardManager.instance.currentUserAccount.getAccount(service)
            if (account != null) {
                SocialActions.setShared(commentary, true, account)
                notifyCommentaryChanged()
            }
        }
    }

    fun setLiked(liked: Boolean) {
        val flap = FlipboardManager.instance
        val account = flap.currentUserAccount.getAccount(socialServiceName())
        account?.run {
            // SocialActions.setLiked runs on the calling thread. Observers are notified on the
            // main thread only when it reports a change.
            if (SocialActions.setLiked(commentary, liked, this)) {
                flap.runOnMainThread {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    fun socialServiceName(): String? {
        // Because feedItemSocialId is flipboardSocialId ?: id, the two ids match whenever
        // flipboardSocialId is set. Example: flipboardSocialId "x" gives feedItemSocialId "x", so
        // the result is "flipboard"; with it null the result is service.
        return if (feedItemSocialId != null && flipboardSocialId != null && feedItemSocialId == flipboardSocialId) {
            "flipboard"
        } else {
            service
        }
    }

    fun addObserver(observer: CommentaryChangedObserver) {
        // A second registration of the same instance, compared by identity, is ignored.
        if (commentaryChangedObservers.firstOrNull { observer === it.get() } == null) {
            commentaryChangedObservers.add(WeakReference(observer))
        }
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Matches by identity; filter collects the matches first, so the removals do not run while
        // the list is being iterated.
        commentaryChangedObservers.filter { it.get() === observer }.forEach {
            commentaryChangedObservers.remove(it)
        }
    }

    private fun notifyCommentaryChanged() {
        // Iterates a copy, so the list can change during callbacks without breaking the loop.
        // Cleared references are removed as they are met.
        for (reference in commentaryChangedObservers.toList()) {
            val observer = reference.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
                continue
            }
            commentaryChangedObservers.remove(reference)
        }
    }

    /**
     * With reset the new commentary replaces the current one, keeping the current facepiles when the new data has
     * none; otherwise the new commentary is appended and the matching page key is updated.
     */
    @JvmOverloads
    fun setNewCommentary(item: CommentaryResult.Item?, reset: Boolean = true) {
        // A null item is ignored and no notification is sent.
        if (item == null) {
            return
        }
        FlipboardManager.instance.runOnMainThread {
            // When the current commentary has no commentary list, nothing is merged, but observers
            // are still notified below.
            if (commentary.commentary != null) {
                val newCommentary = item.commentary
                if (newCommentary != null) {
                    if (reset) {
                        // The new entries are read by index to test for facepiles before any old
                        // ones are appended to the list.
                        val newItems = (0 until newCommentary.size).map { item.commentary[it] }
                        // Example: the old list holds one facepile and two comments, and the new
                        // list holds three comments. The old facepile is appended, so the new list
                        // ends with four entries.
                        if (!newItems.any { it.isFacepile() }) {
                            val oldFacepiles = (0 until commentary.commentary.size)
                                .map { commentary.commentary[it] }
                                .filter { it.isFacepile() }
                            for (facepile in oldFacepiles) {
                                item.commentary.add(facepile)
                            }
                        }
                        commentary = item
                    } else {
                        commentary.commentary.addAll(newCommentary)
                        // The page key to update is chosen by the type of the first new entry. An
                        // empty page matches no branch and leaves every key unchanged.
                        val commentaryType = if (item.commentary.isEmpty()) "" else item.commentary[0].type
                        when (commentaryType) {
                            "comment" -> commentary.commentsPageKey = item.commentsPageKey
                            "share" -> commentary.sharesPageKey = item.sharesPageKey
                            "like" -> commentary.likesPageKey = item.likesPageKey
                        }
                    }
                }
            }
            notifyCommentaryChanged()
        }
    }

    /**
     * Overrides the activity data in the commentary object without touching any paging info.
     */
    fun setActivity(item: CommentaryResult.Item?, expires: Long) {
        item ?: return

        FlipboardManager.instance.runOnMainThread {
            // The expiry is stored even when the activity itself is unchanged.
            activityExpires = expires

            // Observers are only notified when the activity actually changed.
            val didChange = commentary.hasChanged(item)
            commentary = commentary.withActivity(item)
            if (didChange) {
                notifyCommentaryChanged()
            }
        }
    }

    fun shouldFetchActivity(now: Long): Boolean {
        // True once now reaches activityExpires.
        return activityExpires <= now
    }

    /**
     * JvmName avoids a JVM clash between this getter and the getFeedItemSocialId function below.
     */
    @get:JvmName("feedItemSocialId")
    val feedItemSocialId: String?
        get() = flipboardSocialId ?: id

    fun getFeedItemSocialId(): String? = feedItemSocialId

    val isFlipboardItem: Boolean
        get() = service?.run {
            equals("flipboard", ignoreCase = true) || equals("googlereader", ignoreCase = true)
        } ?: false

    val isFlipmagItem: Boolean
        get() = sourceMagazineURL != null

    val isGoogleReaderItem: Boolean
        get() {
            val googleReader = "googlereader"
            // The section id must then equal googlereader or start with auth/googlereader; a null
            // section id gives false.
            if (googleReader == service) {
                if (null == sectionID) {
                    return false
                }
                if (googleReader == sectionID) {
                    return true
                }
                if (sectionID?.startsWith("auth/googlereader") == true) {
                    return true
                }
            }
            return false
        }

    fun getImageCount(): Int {
        var imageCount = 0

        // The item's own image counts as at most one. Each inline image item then adds one when
        // its available image allows cropping.
        val str = availableImage?.run {
            if (noCrop()) {
                0
            } else {
                1
            }
        } ?: 0

        imageCount += str

        inlineItems?.run {
            imageCount += filter {
                it.isImage() && it.availableImage != null && !it.availableImage!!.noCrop()
            }.size
        }

        return imageCount
    }

    fun hasRetweetAttribution(): Boolean {
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val isFlipboardAttribution = primaryItem.service != null && "flipboard" == primaryItem.service

        // True when the primary item leads to a different original and its service is not
        // flipboard. hasDoubleChinAttribution runs the same test with the service check reversed,
        // so the two are never both true.
        val isTwitterAttribution = if (original === primaryItem || isFlipboardAttribution) {
            false
        } else {
            true
        }
        return isTwitterAttribution
    }

    fun isType(type: String): Boolean {
        return this.type == type
    }

    fun isVast(): Boolean {
        return VAST != null
    }

    /** The key of the VAST video's copy on the CDN, sent with the pre-roll ad request. */
    @com.google.gson.annotations.SerializedName("vastCDNKey")
    private var vastCdnKey: String? = null

    /**
     * Read-only access; Gson fills the field from the vastCDNKey JSON key.
     */
    fun getVastCDNKey(): String? = vastCdnKey

    fun isVideoAd(): Boolean {
        // promotedVideo items, plus any item carrying VAST xml.
        return isCinemaLoop() || VAST != null
    }

    /**
     * Whether opening this item shows a web view.
     */
    fun isAdWithWebView(): Boolean {
        if (isMraidAd() || isMraidAdx() || isNativeAdx()) {
            return true
        }

        // After the direct type checks, the test recurses into refersTo, so a wrapper around such
        // an ad also counts.
        refersTo?.run {
            if (isAdWithWebView()) {
                return true
            }
        }

        return false
    }

    val flintAd: Ad?
        get() = adHolder?.ad

    val dfpMediaContent: MediaContent?
        get() = dfpUnifiedNativeAd?.mediaContent

    fun hasAnyActivity(): Boolean {
        // Also true when any non-null cross post has activity, which is checked recursively
        // through that post's own cross posts.
        return commentary.anyActivity() ||
                crossPosts?.filterNotNull()?.any { it.hasAnyActivity() } ?: false
    }

    fun isAuthor(user: User2): Boolean {
        val userid = primaryItem.userid
        val uid = user.uid
        // Compares against the primary item's userid; a null uid or the uid "0" never matches.
        return uid != null && "0" != uid && user.uid == userid
    }

    fun getOverlayCustomizations(): List<OverlayCustomizations>? {
        return getItemRenderHints()?.overlays
    }

    fun isMultiPage(): Boolean {
        val multiPages = customizer?.customizations?.itemRenderHints?.multipageSpan
        // Only a positive span counts; getMultiPageSpan returns -1 when no span is set.
        return multiPages?.let {
            it > 0
        } ?: false
    }

    fun isRoundUp(): Boolean {
        return similarItems?.let {
            !it.isEmpty()
        } ?: false
    }

    fun hasReason(): Boolean {
        // Needs a reason that carries at least one section link.
        return reason?.run {
            !sectionLinks.isNullOrEmpty()
        } ?: false
    }

    fun isBriefingTopicCard(): Boolean {
        return isType("topic_card")
    }

    fun isPromotedAction(): Boolean {
        return isType("promotedAction")
    }

    fun hasDoubleChinAttribution(): Boolean {
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val isFlipboardAttribution = primaryItem.service != null && "flipboard" == primaryItem.service

        return original !== primaryItem && isFlipboardAttribution
    }

    fun hasReferredByItems(): Boolean {
        return referredByItems?.let {
            !it.isEmpty()
        } ?: false
    }

    fun isDiscoMod(): Boolean {
        // Needs carousel layout support, the group type and the discoveryModule style;
        // isStoryBoard needs only the support and the carousel style, with no group check.
        if (FlipboardManager.instance.supportsCarouselLayouts() && isGroup()) {
            groupRenderHints?.run {
                if ("discoveryModule" == preferredLayoutStyle) {
                    return true
                }
            }
        }
        return false
    }

    fun isStoryBoard(): Boolean {
        if (FlipboardManager.instance.supportsCarouselLayouts()) {
            groupRenderHints?.run {
                if ("carousel" == preferredLayoutStyle) {
                    return true
                }
            }
        }
        return false
    }

    fun isCinemaLoop(): Boolean {
        return isType("promotedVideo")
    }

    /**
     * Collects the additional usage of this item and its parent groups.
     */
    fun findAdditionalUsage(): Map<String, Any> {
        // Parent values are put after this item's, so on a duplicate key the parent's value wins.
        // The walk continues through every ancestor group.
        val map = LinkedHashMap<String, Any>()
        additionalUsage?.let {
            map.putAll(it)
        }
        parentGroup?.findAdditionalUsage()?.let {
            map.putAll(it)
        }
        return map
    }

    fun isRecommendedTopics(): Boolean {
        return "recommendedTopics" == groupType
    }

    fun isRateMe(): Boolean {
        return isType("synthetic-rate-me")
    }

    fun isPost(): Boolean {
        return isType("post")
    }

    fun isRecommendedMagazines(): Boolean {
        return groupType == "recommendedMagazines"
    }

    fun getCustomizerVideoUrl(): String? {
        return customizer?.url
    }

    fun hideTimelineDate(): Boolean {
        // Hidden by the flag of the same name, and also whenever dateCreated is 0.
        return hideTimelineDate || dateCreated == 0L
    }

    fun isSectionCover(): Boolean {
        return isType("sectionCover")
    }

    fun getMultiPageSpan(): Int {
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    }

    fun hasServiceItem(): Boolean {
        return primaryItem !== this
    }

    fun getSectionIdToReportWhenFlagged(): String? {
        // Starts with the remoteid of the reason's first section link, and otherwise uses
        // sectionID.
        var sectionIdToReport = reason?.sectionLinks?.firstOrNull()?.remoteid ?: sectionID
        if ("auth/flipboard/coverstories" == sectionIdToReport) {
            // Only for the coverstories section is the id swapped for the author link's remoteid,
            // taken from the primary item, or from this item when the primary has no links.
            var itemToReport = this.primaryItem
            if (itemToReport.sectionLinks.isNullOrEmpty()) {
                // without links on the primary item, this item's own links are used to find the author
                if (!sectionLinks.isNullOrEmpty()) {
                    itemToReport = this
                }
            }
            val authorSectionLink = itemToReport.authorSectionLink
            // An author link with an empty remoteid leaves the coverstories id in place.
            if (authorSectionLink != null && !authorSectionLink.remoteid.isNullOrEmpty()) {
                sectionIdToReport = authorSectionLink.remoteid
            }
        }
        return sectionIdToReport
    }

    /**
     * JvmName keeps this property's getter from clashing with the function of the same name; the
     * same holds for itemRenderHints.
     */
    @get:JvmName("sectionIdToReportWhenFlagged")
    val sectionIdToReportWhenFlagged: String? get() = getSectionIdToReportWhenFlagged()

    fun isSponsoredStoryboard(): Boolean {
        // The template ad and section type are checked on refersTo when present, otherwise on this
        // item.
        val dfpAd = (refersTo ?: this)
        return dfpAd.dfpNativeCustomTemplateAd != null && dfpAd.isStoryboardSection()
    }

    fun isStoryboardSection(): Boolean {
        return isSection() && section?.feedType == "bundle"
    }

    //region DfpUnifiedNativeAd
    fun isDfpCustomTemplateAd(): Boolean {
        return isNativeAdx() && dfpNativeCustomTemplateAd != null
    }

    fun isDfpRedirect(): Boolean {
        return isType("dfp-redirect")
    }

    //endregion

    fun getItemRenderHints(): CustomizationsRenderHints? {
        return customizer?.customizations?.itemRenderHints
    }

    @get:JvmName("itemRenderHints")
    val itemRenderHints: CustomizationsRenderHints? get() = getItemRenderHints()

    fun getGalleryCustomizations(): List<GalleryCustomizations>? {
        return customizer?.customizations?.itemRenderHints?.galleryLayout
    }

    fun isMraidAd(): Boolean {
        return isType("mraid")
    }

    fun isMraidAdx(): Boolean {
        return isType("mraid-adx")
    }

    fun isNativeAdx(): Boolean {
        return isType("native-adx")
    }

    fun isNativeAd(): Boolean {
        return isType("native-ad")
    }

    fun isSection(): Boolean {
        return isType("section")
    }

    fun isAlbum(): Boolean {
        return isType("album")
    }

    fun isImage(): Boolean {
        return isType("image")
    }

    fun isAudio(): Boolean {
        return isType("audio")
    }

    fun isVideo(): Boolean {
        return isType("video")
    }

    fun isPagebox(): Boolean {
        return isType("pagebox")
    }

    fun isSidebar(): Boolean {
        return isType("sidebar")
    }

    fun isGroup(): Boolean {
        return isType("group")
    }

    fun isStatus(): Boolean {
        return isType("status")
    }

    fun isLikeSubtype(): Boolean {
        return "like" == subtype
    }

    /*
     * The type checks above in the property form that Kotlin callers use
     */
    @get:JvmName("isImageItem") val isImage: Boolean get() = isImage()
    /**
     * Each property gets its own JVM getter name so that it does not collide with the function it
     * wraps.
     */
    @get:JvmName("isVideoItem") val isVideo: Boolean get() = isVideo()
    @get:JvmName("isStatusItem") val isStatus: Boolean get() = isStatus()
    @get:JvmName("isSectionItem") val isSection: Boolean get() = isSection()
    @get:JvmName("isGroupItem") val isGroup: Boolean get() = isGroup()
    @get:JvmName("isStoryboardSectionItem") val isStoryboardSection: Boolean get() = isStoryboardSection()
    @get:JvmName("isStoryBoardItem") val isStoryBoard: Boolean get() = isStoryBoard()
    @get:JvmName("isSectionCoverItem") val isSectionCover: Boolean get() = isSectionCover()
    @get:JvmName("isDiscoModItem") val isDiscoMod: Boolean get() = isDiscoMod()
    @get:JvmName("isNativeAdItem") val isNativeAd: Boolean get() = isNativeAd()
    @get:JvmName("isNativeAdxItem") val isNativeAdx: Boolean get() = isNativeAdx()
    @get:JvmName("isMraidAdItem") val isMraidAd: Boolean get() = isMraidAd()
    @get:JvmName("isMraidAdxItem") val isMraidAdx: Boolean get() = isMraidAdx()
    @get:JvmName("isDfpRedirectItem") val isDfpRedirect: Boolean get() = isDfpRedirect()
    @get:JvmName("isVideoAdItem") val isVideoAd: Boolean get() = isVideoAd()
    @get:JvmName("isVastItem") val isVast: Boolean get() = isVast()
    @get:JvmName("isSponsoredStoryboardItem") val isSponsoredStoryboard: Boolean get() = isSponsoredStoryboard()
    @get:JvmName("isAdWithWebViewItem") val isAdWithWebView: Boolean get() = isAdWithWebView()

    val isActivityItem: Boolean
        get() = isType("activity")

    val inlineH264VideoItem: FeedItem?
        get() = inlineItems?.run {
            firstOrNull {
                // Width and height must be at least 0; a value of -1 or below excludes the video.
                it.isVideo() && it.h264URL != null && it.width > -1 && it.height > -1
            }
        }

    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            // Also accepts a youtube.com video that has a source URL but no h264URL, with the same
            // size check.
            it.isVideo() && (it.h264URL != null || "youtube.com" == it.sourceDomain && it.sourceURL != null) &&
                    it.width > -1 && it.height > -1
        }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is FeedItem) {
            return false
        }
        // Equal only when id, the hashCode field and the identity of the attached flint ad all
        // match, so two items with the same id and different ads differ.
        return other.id == id && hashCode == other.hashCode && flintAd === other.flintAd
    }

    override fun hashCode(): Int {
        // Combines the same three values as equals, so equal items hash alike. Example: a null id
        // and no ad give (0 * 31 + h) * 31, where h is the hash of the hashCode field.
        return ((id?.hashCode() ?: 0) * 31 + this.hashCode.hashCode()) * 31 + (flintAd?.hashCode() ?: 0)
    }

    /**
     * Implemented by listeners passed to addObserver; every call to it comes from inside
     * runOnMainThread blocks.
     */
    interface CommentaryChangedObserver {
        fun onCommentaryChanged(feedItemWhichChanged: FeedItem)
    }

    companion object {
        const val CONTENT_QUALITY_HIGH = "high"
        /**
         * Length of the leading part in which stripInitialIndentsAndNewlines replaces line breaks
         * and tabs.
         */
        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80

        /**
         * Replaces line breaks and tabs in the first characters with spaces; the rest is kept as is.
         */
        private fun stripInitialIndentsAndNewlines(prefix: String): String {
            val excess: String?
            val firstNCharacters: String
            // Example: a 100-character text splits into its first 80 and last 20 characters. Only
            // the first 80 are filtered, so a newline at position 90 stays.
            if (prefix.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                firstNCharacters = prefix.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                excess = prefix.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, prefix.length)
            } else {
                firstNCharacters = prefix
                excess = null
            }

            // \r\n is replaced before \n so that a two-character break becomes one space, with no
            // stray \r left behind.
            val filteredPrefix = firstNCharacters.replace("\r\n", " ")
                    .replace("\n", " ")
                    .replace("\t", " ")

            return if (excess != null) {
                filteredPrefix + excess
            } else {
                filteredPrefix
            }
        }

        /**
         * A shared DiffUtil callback, created by its closure on first use.
         */
        val diffUtilItemCallback: DiffUtil.ItemCallback<FeedItem> by lazy(FeedItemCompanionDiffUtilItemCallbackClosure2)
    }
}
