/*
 * Holds one feed section: a descriptor that gives its remote id, type and title, the current item
 * list, a lazily loaded Meta with extra details, sidebar groups, and the chosen cover and
 * table-of-contents items. Items arrive from memory or from SectionDataCache. setItems replaces
 * the list, records the old items as seen and recomputes the cover and same-author flag. When
 * cached items are missing or the TOC item needs picking, SectionUpdater is asked to refresh the
 * feed. Changes reach listeners through notifyObservers with a SectionUpdate value, the shared
 * sectionEvents bus, itemObservers and the change subject. Persisting takes two steps:
 * markUpdated(true) flags the items, and saveChanges then writes the flagged items and any
 * modified meta.
 */
package flipboard.service

import android.text.TextUtils
import android.util.Log

import util.SimplePackageItem
import util.StringUtil
import util.ViewUtils

import flipboard.gui.section.ItemDisplayUtil
import flipboard.io.SectionDataCache
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.Note
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem

import reactive.EventBus
import reactive.IdentityFunction
import reactive.Optional
import reactive.SimpleObserver

import app.ui.Logger
import common.SectionTypeUtil

import app.experiments.NglExperiment
import features.NglToggle
import filters.ItemFilter
import resources.R
import json.JsonSerializer
import json.SerializableBase

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A section is a named list of [FeedItem]s, loaded either from a locally cached copy or from Flipboard servers.
 * It consists of:
 *
 * * A [TocSection] descriptor whose remote id identifies the section
 * * A list of [FeedItem]s
 *
 * In addition, it contains a list of sidebar groups and a [FeedItem] used to represent the section
 * in the table of contents. [Meta] holds further information about the section.
 */
class Section : SimplePackageItem<Section, Section.SectionUpdate, Any>, DatabaseRow {
    /**
     * Events about a section that are posted to [getObservers]. See [section].
     */
    abstract class SectionEvent private constructor(private val mSection: Section) {
        /**
         * Posted with the section that was opened; the constructor is private to SectionEvent, so
         * only these nested kinds can be created.
         */
        class Opened(section: Section) : SectionEvent(section)
        class Refreshed(section: Section) : SectionEvent(section)
        class Saved(section: Section) : SectionEvent(section)
        val section: Section
            get() = mSection
    }

    /**
     * Events emitted while the items of a section are delivered.
     */
    abstract class ItemsEvent(isLoadMore: Boolean) : SectionItemEvent(isLoadMore) {
        /**
         * Carries one item of the list; getItemEvents emits one of these per item, between Middle
         * and End.
         */
        class ItemLoaded(loadMore: Boolean, val item: FeedItem) : ItemsEvent(loadMore)

        /**
         * Always built with isLoadMore false, whatever page is loading.
         */
        class Message(
            val message: String?
        ) : ItemsEvent(false)

        /**
         * Open so that SectionItemEvent.Error can extend it; the exception may be null.
         */
        open class Failed(loadMore: Boolean, val exception: Throwable?) : ItemsEvent(loadMore)
        class Middle(loadMore: Boolean) : ItemsEvent(loadMore)
        /**
         * getItemEvents emits this first, always with isLoadMore false.
         */
        class Beginning(loadMore: Boolean) : ItemsEvent(loadMore) {
            /** A page after the first: the items already shown stay. */
            val isContinuation get() = isLoadMore
        }
        /**
         * Last event of a delivery; open so that SectionItemEvent.End can extend it.
         */
        open class End(loadMore: Boolean) : ItemsEvent(loadMore)
        open class Cached(loadMore: Boolean) : ItemsEvent(loadMore)
    }

    /**
     * The item events under the names that the feed screens use; each one is the [ItemsEvent] of that kind.
     */
    abstract class SectionItemEvent(val isLoadMore: Boolean) {
        /**
         * Each alias here extends the matching ItemsEvent kind, so a listener that checks for
         * ItemsEvent.Failed also receives an Error.
         */
        class Error(loadMore: Boolean, exception: Throwable?) : ItemsEvent.Failed(loadMore, exception)
        class Cached(loadMore: Boolean) : ItemsEvent.Cached(loadMore)
        class End(loadMore: Boolean) : ItemsEvent.End(loadMore)
    }

    /**
     * Marker type: FetchTriggered is both an ItemsEvent and an ItemEvent, with isLoadMore fixed at
     * false.
     */
    interface ItemEvent {
        /** Posted when a fetch of the section's items from the server starts. */
        class FetchTriggered : ItemsEvent(false), ItemEvent
    }

    /**
     * Published through notifyChange and read through getChanges; the private constructor limits
     * subclasses to those nested here.
     */
    abstract class SectionChange private constructor() {
        class InviteAccepted(
            val invite: Invite
        ) : SectionChange()
    }

    /**
     * Different kinds of messages that can be delivered to all observers of a Section.
     */
    enum class SectionUpdate(val isEndMessage: Boolean) {
        /**
         * Delivered when the section starts or stops being in progress.
         */
        IN_PROGRESS(false),

        /**
         * Message used to deliver a new TOC item when found.
         */
        NEW_TOC_ITEM(false),

        /**
         * Message delivered when an update is done.
         */
        END_UPDATE(true),

        /**
         * Message delivered when an update encountered an exception.
         */
        EXCEPTION(true),

        /**
         * Message delivered if the cover item has changed.
         */
        NEW_COVER_ITEM(false),

        /**
         * Message to deliver when items in the sidebar have changed
         */
        NEW_SIDEBAR_DATA(false),

        /**
         * Message delivered when an invite was accepted.
         */
        ACCEPT_INVITE(false),

        /**
         * Message sent when the contributors have changed
         */
        CONTRIBUTORS_CHANGED(false)
    }

    /**
     * Auxiliary information about the section's content that is not part of the descriptor.
     * Setters mark the meta as [modified] when a value changes.
     */
    class Meta : SerializableBase() {
        /**
         * A null assignment is ignored, so once set this value cannot be cleared through the
         * setter; a different non-null value replaces it and sets modified.
         */
        var authorUsername: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDisplayName: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Unlike authorUsername, this setter accepts null, so assigning null clears the
         * description and marks the meta modified.
         */
        var authorDescription: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var authorImage: Image? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var topicImage: Image? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Null is ignored here through the value check rather than an early return; the effect is
         * the same: the old text stays.
         */
        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var numbered = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canAddToFlipboard = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var verifiedType: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var reason: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Java callers reach the property through reasonOf; the JvmName keeps it from clashing
         * with the property's own getter.
         */
        @JvmName("reasonOf") fun getReason() = reason
        var reasonSimple: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var sponsoredAuthor: Author? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var adHints: AdHints? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var lastUpdateTime: Long? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Ignores zero values.
         */
        var lastShownFollowDiscoveryTimeMillis: Long = 0
            set(value) {
                if (value != 0L && field != value) {
                    field = value
                    modified = true
                }
            }
        var sourceURL: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canShare = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastHeadAvatarLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Starts as "public", which isPublicMagazine compares against; any other string makes the
         * magazine count as non-public.
         */
        var magazineVisibility: String = "public"
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineContributorsCanInviteOthers = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineTarget: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var campaignTarget: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var joinTarget: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var videoIcon = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var rootTopic: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var contentService: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var partnerId: String? = null
            set(value) {
                value ?: return
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Set whenever a value of this meta changes and not yet saved.
         */
        @kotlin.jvm.Transient
        var modified = false

        var briefingSectionImageUrl: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingCategoryId: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var dynamicFeed = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Null is ignored, so handleSidebarItem cannot clear an existing profile link by passing a
         * sidebar item without one.
         */
        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var isMember = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /** The description of the section's author (for a magazine, the magazine's description). */
        val description: String? get() = authorDescription

        /** The image of the section: its author's, else its topic's. */
        val image: Image? get() = authorImage ?: topicImage

        @JvmName("profileSectionLinkOf") fun getProfileSectionLink() = profileSectionLink

        companion object {
            /**
             * Stored in rootTopic; isRootlessBoard treats a board whose root topic equals this
             * value as having no root topic.
             */
            const val ROOT_TOPIC_NONE = "no_root_topic-bag_board"
        }
    }

    /**
     * Only read by isFollowable; nothing in this class sets it to false.
     */
    private var active = true

    /**
     * The TOC descriptor for this section. All remote id based lookups use its remote id.
     */
    private var ourTOC: TocSection

    /**
     * Local database id of this section.
     */
    private var id = 0

    /**
     * Set only by the constructors that receive their items directly; while false, getItemEvents
     * may start a network refresh and canBeFollowedBy can return true.
     */
    private var loaded = false
    /**
     * Every item this section has held except ads; findItem searches it after the current items,
     * so items that have been replaced can still be found by id.
     */
    private var seenItems: Set<FeedItem> = emptySet()

    private var position = 0

    /**
     * The time of the last [markUpdated] call.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Set when the items should be written to the cache on the next [saveChanges].
     */
    private var saveRequested = false
    /**
     * Replaced as a whole by setItems, never changed in place, so readers hold a consistent list.
     */
    private var itemList: List<FeedItem> = emptyList()
    val items: List<FeedItem> get() = itemList
    /**
     * Emptied on every setItems call; getDeferredItems hands out the live list, so callers that
     * add to it lose their items on the next replacement.
     */
    private val deferredItems: MutableList<FeedItem> = ArrayList()

    /**
     * Atomic so that setInProgress can tell in one step whether the state really changed.
     */
    private val atomicRefreshing = AtomicBoolean()
    /**
     * Set from outside through setLoadedData; isCached and hasItemFromRemote read it in opposite
     * senses.
     */
    private var loadedData = false
    private var sidebarStyle: String? = null
    /**
     * Written only through setTocItem, which stores a group's first child instead of the group
     * itself.
     */
    var tocItem: FeedItem? = null
        private set
    /**
     * Set by analyzeItems or applyCover only when CoverItemUtil accepts the item, and cleared by
     * clearItems.
     */
    var coverItem: FeedItem? = null
        private set
    private var pendingCover: FeedItem? = null
    /**
     * When set, effectiveRemoteId returns it, while remoteId and every lookup keep using the
     * descriptor's id.
     */
    private var remoteIdOverride: String? = null
    /**
     * Null means no groups; getSidebarGroups treats null and empty alike and then reads the cache.
     */
    private var sidebarGroups: List<SidebarGroup>? = ArrayList(4)
    /**
     * True for sections built from items already in hand; canRefresh returns false while it is
     * set, and getCachedItems clears it after a cache load.
     */
    private var fresh = false
    private var hasMore = false
    private var expanded = false
    private var allSameAuthor = false
    private var blocked = false
    var contributors: MutableList<Commentary>? = null
        private set
    private var marked = false
    private var feedTitle: String? = null
    private var auxiliaryItems: List<Any> = emptyList()

    /**
     * Observers of the item events of this section.
     */
    val itemObservers = EventBus<ItemsEvent>()

    /**
     * Use this subject to notify subscribers of changes to a `Section`.
     */
    private val changeSubject: Subject<SectionChange> = PublishSubject.create<SectionChange>().toSerialized()

    /**
     * Loaded on first access from the cache, or a new Meta if the cache has none; any constructor
     * that writes meta therefore triggers this read during construction.
     */
    private val metaHolder = lazy { SectionDataCache.loadMeta(this) ?: Meta() }

    /**
     * Every other constructor ends here; a descriptor without a service gets its remote id as the
     * service until the calling constructor overwrites it.
     */
    constructor(tocSection: TocSection) : super() {
        ourTOC = tocSection
        // Other constructors replace this default right away; it remains only when a TocSection
        // comes in directly, as in fromStorage.
        if (ourTOC.service == null) {
            ourTOC.service = ourTOC.remoteid
        }
    }

    /**
     * The remote id comes from toString, and only a ConfigSection supplies a feed type; other
     * drawer items leave it null.
     */
    constructor(item: ContentDrawerListItemSection) : this(
        TocSection(
            item.remoteid.toString(),
            if (item is ConfigSection) item.feedType else null
        )
    ) {
        ourTOC.title = item.title
        ourTOC.sectionTitle = if (item.sectionTitle != null) item.sectionTitle else ourTOC.title
        ourTOC.imageUrl = item.imageURL
        ourTOC._private = item._private
        // Reading meta here runs the lazy cache load, so a cached meta receives the numbered flag;
        // a changed value marks it modified for the next saveChanges.
        meta.numbered = item.enumerated
        ourTOC.service = if (item.service != null) item.service else "flipboard"
    }

    /**
     * Requires a non-null item id (the !! throws otherwise); builds a private, untitled one-item
     * section that is treated as already loaded.
     */
    constructor(item: FeedItem) : this(
        item.id!!, item.feedType, null, item.service,
        null, true
    ) {
        // setItems also stores the item in FeedItemCache and may choose it as the cover.
        setItems(mutableListOf(item))
        fresh = true
        loaded = true
    }

    /**
     * The section's image comes from the primary item's author image, and its items are a copy of
     * the parent's children, so changes to the list do not reach the parent item.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(
        item.id!!, item.feedType, item.title, item.service,
        primaryItem.authorImage?.image, false
    ) {
        setItems(if (item.items == null) emptyList() else ArrayList(item.items!!))
        // Children without a source URL inherit the parent's; existing values are kept.
        for (feedItem in items) {
            if (feedItem.sourceURL == null) {
                feedItem.sourceURL = item.sourceURL
            }
        }
        fresh = true
        loaded = true
    }

    constructor(link: FeedSectionLink) : this(
        TocSection(
            link.remoteid,
            link.feedType
        )
    ) {
        ourTOC.title = link.title
        ourTOC.sectionTitle = ourTOC.title
        ourTOC.imageUrl = link.getImage()
        ourTOC._private = link._private
        ourTOC.isFollowingAuthor = link.isFollowingAuthor
        ourTOC.userid = link.userID
        ourTOC.service = link.service
        // Writes through the lazy meta, so a cached meta is loaded first and then marked modified
        // only if the flag differs.
        meta.canAddToFlipboard = link.canAddToFlipboard
    }

    /**
     * The title comes from the caller already translated; service and privacy are fixed rather
     * than taken from the first-run entry.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(
        TocSection(
            frs.remoteid,
            frs.feedType
        )
    ) {
        ourTOC.title = translatedTitle
        ourTOC.sectionTitle = ourTOC.title
        ourTOC.imageUrl = frs.imageURL
        ourTOC.service = "flipboard"
        ourTOC._private = false
    }

    constructor(item: SearchResultItem) : this(
        TocSection(
            item.remoteid.toString(),
            item.feedType
        )
    ) {
        ourTOC.title = item.title
        ourTOC.sectionTitle = item.title
        ourTOC.imageUrl = item.imageURL
        ourTOC.service = item.service
    }

    constructor(topicInfo: TopicInfo) : this(
        TocSection(
            topicInfo.remoteid,
            topicInfo.feedType
        )
    ) {
        ourTOC.title = topicInfo.title
        ourTOC.sectionTitle = ourTOC.title
        ourTOC.service = topicInfo.service
    }

    /**
     * A null service gives an empty remote id; the titles come from the configured service's name.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        ourTOC.service = us.service
        ourTOC.sectionTitle =
            FlipboardManager.instance.getConfigService(us.service).name
        ourTOC.title = ourTOC.sectionTitle
        ourTOC.imageUrl = us.profileImageUrl
        ourTOC._private = true
    }

    /**
     * The remote id is the first present of the profile section's id, the user service's name and
     * the account's service; the feed type is "profile" only for the default service.
     */
    constructor(account: Account) : this(
        TocSection(
            account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service,
            if (account.userService?.service == "flipboard") "profile" else null
        )
    ) {
        val userService = account.userService
        if (userService != null) {
            ourTOC.service = userService.service
            ourTOC.title = account.name
            ourTOC.imageUrl = userService.profileImageUrl
            ourTOC._private = true
            // Only this branch copies a source URL into meta; accounts without a user service
            // leave it as it was.
            meta.sourceURL = userService.profileSection?.sourceURL
        } else {
            ourTOC.service = account.service
            ourTOC.title = account.name
            ourTOC.imageUrl = account.imageUrl
            ourTOC._private = true
        }
    }

    /**
     * The title is copied from sectionTitle, so both are the same; a null service falls back to
     * the default service name.
     */
    constructor(
        sectionId: String,
        feedType: String?,
        sectionTitle: String?,
        service: String?,
        image: String?,
        _private: Boolean
    ) : this(TocSection(sectionId, feedType)) {
        ourTOC.sectionTitle = sectionTitle
        ourTOC.title = ourTOC.sectionTitle
        ourTOC.imageUrl = image
        ourTOC._private = _private
        ourTOC.service = if (service != null) service else "flipboard"
    }

    constructor(
        sectionId: String,
        feedType: String?,
        sectionTitle: String,
        items: List<FeedItem>,
        sidebar: List<SidebarGroup>?
    ) : this(sectionId, feedType, sectionTitle, null, null, false) {
        // The section counts as fresh and loaded, so getItemEvents never starts a network refresh
        // for it and canRefresh is false.
        setItems(items)
        fresh = true
        loaded = true

        // Without a sidebar the existing groups are kept
        if (sidebar != null) {
            sidebarGroups = sidebar
        }
    }

    /**
     * Updates the existing sidebar group matching the provided [FeedItem].
     *
     * @param item [FeedItem] to use to update a [SidebarGroup].
     * @return the updated [SidebarGroup] if there was one, or null.
     */
    private fun updateSidebarGroup(item: FeedItem): SidebarGroup? {
        // Reads the field once into a local so that the null check and the search use the same
        // list.
        val sidebarGroups = sidebarGroups

            ?: return null
        // Takes the first group that the matcher built from the item accepts; with no match null
        // is returned and handleSidebarItem keeps the item for later.
        val group = sidebarGroups.asSequence().firstOrNull(SectionGroupIdMatch(item)) ?: return null

        // The group's items are replaced rather than merged, so a group update holds the complete
        // contents.
        group.clearItems()
        group.addItems(item.items)
        // A missing impression value leaves the group's previous one in place.
        if (item.impressionValue != null) {
            group.setImpressionValue(item.impressionValue)
        }
        return group
    }

    /**
     * If the item is a group and not a carousel, return the list of contained items, otherwise return
     * a list with the item itself.
     */
    private fun expandGroupItems(feedItem: FeedItem): List<FeedItem> {
        // Discovery modules, non-group items and carousel groups stay whole; only other groups are
        // opened up.
        val isExpandableGroup = !feedItem.isDiscoMod() && feedItem.type == "group" && feedItem.customizer?.customizations
            ?.franchise?.preferredLayoutStyle != "carousel"
        // Example: a group with children A and B yields [A, B]; a group whose items are null
        // yields the group itself; a carousel yields the carousel.
        return if (isExpandableGroup) {
            feedItem.items ?: listOf(feedItem)
        } else {
            listOf(feedItem)
        }
    }

    private fun applyCover(cover: FeedItem) {
        // The type is forced before the validity check, so the item is changed even when it is
        // then rejected as a cover.
        if (!cover.isSectionCover()) {
            cover.type = "sectionCover"
        }
        // An existing cover image is kept; only a missing one is filled from the item's available
        // image.
        if (cover.coverImage == null) {
            cover.coverImage = cover.availableImage
        }
        if (CoverItemUtil.isValidCover(cover)) {
            coverItem = cover
        }
    }

    /**
     * Get the currently logged-in user
     */
    internal fun currentUser(): User2 {
        return FlipboardManager.instance.user
    }

    /**
     * Recursively check for a matching item (by id) in this item and in all nested sub-items
     */
    internal fun findItemRecursive(item: FeedItem, itemId: String): FeedItem? {
        // A group matches only by its own id or through its children, never through primaryItem,
        // refersTo or similar items.
        return if (item.isGroup()) {
            if (item.id != null && item.id == itemId) {
                item
            } else {
                val children = item.items
                if (children != null) {
                    for (child in children) {
                        findItemRecursive(child, itemId)?.let {
                            return it
                        }
                    }
                }
                null
            }
        } else if (item.id != null && item.id == itemId) {
            // For other items the checks run in a fixed order: own id, primary item, the primary
            // item's original, nested items, the referenced item of an activity, then similar
            // items; the first match wins.
            item
        } else if (item.primaryItem.id != null && item.primaryItem.id == itemId) {
            item.primaryItem
        } else if (item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == itemId) {
            item.primaryItem.findOriginal()
        } else if (!item.items.isNullOrEmpty()) {
            // Nested items are checked one level deep with a filter built from the id, without
            // recursing into them.
            item.items!!.asSequence().filter(SectionItemIdFilter(itemId)).firstOrNull()
        } else if (item.isActivityItem && item.refersTo != null) {
            // Only activity items follow refersTo, and only when it is set; that branch recurses,
            // so it can reach groups and primary items of the referenced item.
            findItemRecursive(item.refersTo!!, itemId)
        } else {
            item.similarItems
                ?.asSequence()
                ?.filter(SectionItemIdLookup(itemId))
                ?.firstOrNull()
        }
    }

    private fun hasLocalId(): Boolean {
        return id != 0
    }

    /**
     * Finds the first valid section cover and whether all items share the same author.
     */
    private fun analyzeItems() {
        // Starts as true and is lowered on the first item whose author differs, so an empty list
        // counts as single-author.
        allSameAuthor = true
        var cover: FeedItem? = null
        var authorUsername: String? = null
        // Example: authors [null, "a", "a"] set allSameAuthor false on the first item, then record
        // "a"; authors ["a", "a"] keep it true.
        for (feedItem in items) {
            // Only the first valid cover is kept; later covers in the list are skipped.
            if (feedItem.isSectionCover() && CoverItemUtil.isValidCover(feedItem) && cover == null) {
                cover = feedItem
            }
            val primaryItem = feedItem.primaryItem
            // The first item with an author sets the reference name and is not compared against
            // itself.
            if (authorUsername == null && primaryItem.authorUsername != null) {
                authorUsername = primaryItem.authorUsername
                continue
            }
            if (primaryItem.authorUsername == null || authorUsername != primaryItem.authorUsername) {
                allSameAuthor = false
                // Once the author check has failed and a cover is known, nothing more can change,
                // so the loop stops; without a cover it keeps scanning for one.
                if (cover != null) break
            }
        }
        // A list without a valid cover leaves the previous coverItem in place instead of clearing
        // it.
        if (cover != null) {
            coverItem = cover
        }
    }

    private var columns = 0

    private var lastPageKey: String? = null

    private var pageKey: String? = null
    var adMetrics: AdMetricValues? = null
        private set
    private var extras: Map<String, Any>? = null

    @Transient
    private var restoring = false

    private val pendingSidebarItems: MutableList<FeedItem> = ArrayList()

    /**
     * Does nothing while a refresh is in progress, so an ongoing update is not handed an empty
     * section.
     */
    fun clearItems() {
        if (!isInProgress) {
            // The items being dropped move into seenItems, so findItem can still locate them after
            // the clear.
            setItems(emptyList())
            coverItem = null
            pendingCover = null
            sidebarGroups = ArrayList(4)
            // With no items no TOC item can be picked, so this sets tocItem to null and sends
            // NEW_TOC_ITEM with null.
            findTocItem()

            // remove disk cache
            SectionDataCache.delete(this)
        }
    }

    @JvmName("coverItemOf") fun getCoverItem() = coverItem

    /**
     * The local contributor list changes only after the server reports success; a failure passes
     * its message to the caller and leaves the list as it was.
     */
    fun removeContributor(
        magazineTarget: String,
        contributorToRemove: Commentary,
        resultObserver: FlapService.ResponseCallback<Map<String, Any>>?
    ) {
        val callback = object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                getContributors()?.remove(contributorToRemove)
                resultObserver?.onSuccess(result)
                // Observers are told after the caller's callback has run.
                notifyObservers(SectionUpdate.CONTRIBUTORS_CHANGED, null)
            }

            override fun onFailure(msg: String) {
                resultObserver?.onFailure(msg)
            }
        }
        FlipboardManager.instance.flap.removeContributor(magazineTarget, contributorToRemove.userid, callback)
    }

    override fun tableName(): String {
        return "sections"
    }

    /**
     * Replaces the whole contributor list on success and posts Refreshed on the shared bus; an
     * unsuccessful response changes nothing.
     */
    fun loadContributors() {
        val contributorsObservable =
            FlipboardManager.instance.flapClient.client.getMagazineContributors(remoteId)
        ViewUtils.subscribeAndObserve(contributorsObservable)
            .doOnNext { response ->
                if (response.success) {
                    contributors = response.contributors
                    sectionEvents.post(SectionEvent.Refreshed(this@Section))
                }
            }
            .subscribe(SimpleObserver())
    }

    /**
     * Falls back to the default service name when the descriptor has none.
     */
    val service: String get() {
        return ourTOC.service ?: "flipboard"
    }

    /**
     * Compares raw remote ids exactly, unlike matchesRemoteId, which also accepts an id without
     * the auth/ prefix.
     */
    fun isSameSection(s: Section): Boolean {
        return ourTOC.remoteid == s.ourTOC.remoteid
    }

    val isCoverStoriesFeed get() = isCoverStories

    /**
     * Writes the items at once regardless of saveRequested, without refreshing the sidebar, and
     * clears the pending request.
     */
    fun flushSave() {
        saveRequested = false
        SectionDataCache.saveItems(this, false)
    }

    override fun rowId(): Int {
        return id
    }

    /**
     * May read the disk cache on the calling thread. Groups are replaced by their children one
     * level deep, so a group is never matched by its own id here.
     */
    fun findItemById(itemId: String): FeedItem? {
        ensureItemsLoaded()
        return items.asSequence()
            .flatMap { it.items ?: listOf(it) }
            .filter(SectionItemIdMatch(itemId))
            .firstOrNull()
    }

    /**
     * Any one condition is enough, including a forced NGL toggle, which makes every section
     * special.
     */
    val isSpecialFeed get() = NglToggle.isForced() || isBundle || isVideoSection ||
            SectionTypeUtil.isSpecialSection(this) || nglFeedConfig != null

    fun save() = saveChanges()

    /**
     * A null id returns null right away, without loading the items.
     */
    fun findItem(itemId: String?): FeedItem? {
        if (itemId == null) {
            return null
        }
        ensureItemsLoaded()
        // Current items are searched before seen ones, each through findItemRecursive, and the
        // shared FeedItemCache is asked only when both miss.
        val item = (items.asSequence() + seenItems.asSequence())
            .mapNotNull { findItemRecursive(it, itemId) }
            .firstOrNull()
        return item ?: FeedItemCache.getItem(remoteId, itemId)
    }

    /**
     * Emits the sidebar groups, loading them from the cache when none are in memory.
     */
    fun getSidebarGroups(): Observable<List<SidebarGroup>> {
        // A null or empty in-memory list is read from the cache on every call, and the loaded list
        // is stored for the next call.
        val groups = sidebarGroups
        return if (groups.isNullOrEmpty()) {
            SectionDataCache.loadSidebarGroups(this).map { loadedGroups ->
                sidebarGroups = loadedGroups
                loadedGroups
            }
        } else {
            ViewUtils.observeOnMain(Observable.just<List<SidebarGroup>>(groups))
        }
    }

    /**
     * Meta and items are saved independently: meta when it was modified, items when
     * markUpdated(true) asked for it.
     */
    fun saveChanges(shouldRefreshSidebarItems: Boolean = true) {
        if (meta.modified) {
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.DEFAULT) Logger.tag else Logger.tag + ": " + log.name,
                    "save section $this"
                )
            }
            // The Saved event is posted and modified is cleared before the background update runs,
            // so a meta change made meanwhile is saved on a later call.
            sectionEvents.post(SectionEvent.Saved(this))
            FlipboardManager.instance.postToBackground { currentUser().updateSection(this) }
            meta.modified = false
        }
        if (saveRequested) {
            // shouldRefreshSidebarItems is passed through; saving meta does not affect it.
            SectionDataCache.saveItems(
                this,
                shouldRefreshSidebarItems
            )
            saveRequested = false
        }
    }

    /**
     * Return the next item following the parameter item and having the given type from the `Section`'s
     * items.
     */
    fun findNextItem(item: FeedItem, type: String): FeedItem? {
        // Groups are replaced by their children one level deep, so positions are counted among the
        // children, never the groups themselves.
        val recursiveItems = mutableListOf<FeedItem>()
        for (feedItem in items) {
            val nestedItems = feedItem.items
            if (nestedItems != null) {
                recursiveItems.addAll(nestedItems)
            } else {
                recursiveItems.add(feedItem)
            }
        }
        val index = recursiveItems.indexOf(item)
        // Only later items of the given type that convert to a valid item count; invalid ones are
        // skipped rather than returned.
        return if (index + 1 < recursiveItems.size) {
            recursiveItems.listIterator(index + 1).asSequence().firstOrNull { nextItem: FeedItem ->
                nextItem.isType(type) && nextItem.toValidItem(false) != null
            }
        } else null
    }

    /**
     * Cover stories always use the localized resource string; other sections use the descriptor's
     * title, then its section title.
     */
    val title: String? get() {
        return if (isCoverStories) {
            FlipboardManager.instance.appContext.getString(R.string.cover_stories_title)
        } else ourTOC.title ?: ourTOC.sectionTitle
    }

    /**
     * The subject is serialized, so notifyChange may be called from several threads without
     * overlapping deliveries.
     */
    fun notifyChange(change: SectionChange) {
        changeSubject.onNext(change)
    }

    /**
     * Return the nearest previous item having the given type for the given item's position.
     * The result is not exactly the previous item, if the parameter item or the previous item is an
     * item in a group.
     */
    fun findPreviousItem(item: FeedItem, type: String): FeedItem? {
        // Flattened the same way as in findNextItem, so the two searches agree on positions.
        val recursiveItems = mutableListOf<FeedItem>()
        for (feedItem in items) {
            val nestedItems = feedItem.items
            if (nestedItems != null) {
                recursiveItems.addAll(nestedItems)
            } else {
                recursiveItems.add(feedItem)
            }
        }
        val index = recursiveItems.indexOf(item)
        // Index 0, and an item that is missing (-1), have nothing before them and give null.
        if (index > 0) {
            // Walks backwards from the entry just before the item, so the nearest earlier match is
            // returned.
            return recursiveItems.subList(0, index).asReversed().asSequence().firstOrNull {
                it.isType(type) && it.toValidItem(
                    false
                ) != null
            }
        }
        return null
    }

    @JvmName("tocItemOf") fun getTocItem() = tocItem

    fun setBlocked(b: Boolean) {
        blocked = b
    }

    val tocSection get() = ourTOC

    fun setExtras(r: Map<String, Any>?) {
        extras = r
    }

    val isBlocked get() = blocked

    val topicImage get() = meta.topicImage

    fun setBlockingAuthor(blockingAuthor: Boolean) {
        ourTOC.isBlockingAuthor = blockingAuthor
    }

    fun getExtras(): Map<String, Any>? = extras

    /**
     * Only this property honours the override; remoteId always gives the descriptor's id.
     */
    val effectiveRemoteId: String get() = remoteIdOverride ?: ourTOC.remoteid

    /**
     * Passing false cancels an earlier save request, so items flagged for saving are then not
     * written by saveChanges.
     */
    fun markUpdated(b: Boolean) {
        lastRefreshTime = System.currentTimeMillis()
        saveRequested = b
    }

    /**
     * The curator likes feed can never be followed, whatever else holds.
     */
    val isFollowable get() = (active && remoteId != "auth/flipboard/curator%2Flikes")

    val isMarked get() = marked

    /**
     * An empty display name falls back to the username as well as a null one.
     */
    val authorName: String? get() {
        return if (TextUtils.isEmpty(meta.authorDisplayName)) meta.authorUsername else meta.authorDisplayName
    }

    fun setExpanded(b: Boolean) {
        expanded = b
    }

    val userId: String? get() = ourTOC.userid

    fun hasItems() = items.isNotEmpty()

    fun setFresh(e: Boolean) {
        fresh = e
    }

    /**
     * removePrefix leaves the id unchanged when the board prefix is missing; the descriptor's own
     * board id is preferred when present.
     */
    val boardId: String? get() {
        return ourTOC.boardId ?: StringUtil.normalize(ourTOC.remoteid.removePrefix("auth/flipboard/board%2F"))
    }

    fun hasNonCoverItems() = items.any { !it.isSectionCover() }

    fun setFeedTitle(s: String?) {
        feedTitle = s
    }

    /**
     * Sections built from items in hand (fresh) and blocked sections are never refreshed.
     */
    fun canRefresh(): Boolean {
        return !this.fresh && !this.blocked
    }

    fun hasSidebarStyle(style: String) = style == sidebarStyle

    fun setRestoring(b: Boolean) {
        restoring = b
    }

    /**
     * Cover stories depend on app settings; otherwise only topics and boards qualify, and only for
     * a user who is not read-only.
     */
    fun canPersonalize(): Boolean {
        return if (isCoverStories) {
            AppConfig.settings.enablePersonalizeForYou || FlipboardManager.instance.isForYouAvailable
        } else (isTopic || isBoard) && !FlipboardManager.instance.user.isReadOnly
    }

    fun wasCreatedFresh() = isFreshSection

    fun setLocalId(e: Int) {
        id = e
    }

    val contentService: String get() {
        return meta.contentService ?: service
    }

    fun setInProgress(e: Boolean) {
        // getAndSet reads and writes in one atomic step; calling twice with true notifies
        // IN_PROGRESS only once.
        val old = atomicRefreshing.getAndSet(e)
        if (old != e) {
            notifyObservers(SectionUpdate.IN_PROGRESS, e)
        }
    }

    @JvmName("contributorsOf") fun getContributors(): MutableList<Commentary>? {
        return contributors
    }

    val isCuratedFeed get() = isCoverStories || isBoard || isTopic

    @JvmName("hasMoreTo") fun setHasMore(b: Boolean) {
        hasMore = b
    }

    val isFresh: Boolean get() {
        return fresh
    }

    fun isOwnedBy(user: User2) = isOwnerId(user.uid)

    /**
     * Old items move into seenItems before the list changes, every new item goes into
     * FeedItemCache, and then the cover and same-author flag are recomputed from the new list.
     */
    fun setItems(items: List<FeedItem>) {
        addSeenItems(this.items)
        for (item in items) {
            FeedItemCache.putItem(this, item)
        }
        this.itemList = items
        analyzeItems()
        // Deferred items belong to the replaced list, so they are dropped with it.
        deferredItems.clear()
    }

    /**
     * Emits Beginning, then Middle, then one ItemLoaded per item, then End, all with isLoadMore
     * false; concat keeps this order.
     */
    fun getItemEvents(): Observable<ItemsEvent> {
        return Observable.concat(
            listOf(
                Observable.just<ItemsEvent>(ItemsEvent.Beginning(false)),
                Observable.just<ItemsEvent>(ItemsEvent.Middle(false)),
                getCachedItems().map<List<ItemsEvent>> { itemsToEmit ->
                    if (tocItem == null && items.isNotEmpty()) {
                        // A TOC item is picked from items already in memory before deciding
                        // whether a refresh is needed.
                        findTocItem()
                    }
                    // A refresh is started only when the section was not built from items in hand
                    // and the network is up.
                    val canRefresh = !loaded && FlipboardManager.instance.networkManager.isConnected
                    // Needed when nothing came from memory or the cache, or when no TOC item is
                    // known or the section is expanded.
                    val needsItems = itemsToEmit.isEmpty() || needsTocRefresh()
                    if (canRefresh && needsItems) {
                        println("Refreshing feed (" + itemsToEmit.isEmpty() + ", " + needsTocRefresh() + ")")
                        // The refresh runs alongside; the cached items, possibly none, are still
                        // emitted before End.
                        SectionUpdater.updateFeed(this, true, isSpecialFeed)
                    }
                    // Each list becomes a list of events, which flatMapIterable with the identity
                    // function turns into single emissions.
                    itemsToEmit.map { ItemsEvent.ItemLoaded(false, it) }
                }.flatMapIterable(
                    IdentityFunction()
                ),
                Observable.just<ItemsEvent>(ItemsEvent.End(false))
            )
        )
    }

    /**
     * A null id or "0" never matches, even when the descriptor's user id holds the same value.
     */
    fun isOwnerId(userId: String?): Boolean {
        return userId != null && userId != "0" && userId == ourTOC.userid
    }

    fun setLastUpdateTime(value: Long) {
        meta.lastUpdateTime = value

    }

    /**
     * Requires the board feed type; reading meta here may trigger its lazy cache load.
     */
    val isRootlessBoard get() = ourTOC.feedType == "board" && meta.rootTopic == Meta.ROOT_TOPIC_NONE

    fun setLoadedData(g: Boolean) {
        loadedData = g
    }

    fun getFeedTitle() = feedTitle

    val isBlockingAuthor: Boolean get() {
        return isProfile && ourTOC.isBlockingAuthor
    }

    fun setSidebarStyle(style: String?) {
        sidebarStyle = style

    }

    val feedType: String? get() = ourTOC.feedType

    val isBoard get() = ourTOC.feedType == "board"

    fun setPosition(f: Int) {
        position = f
    }

    val localId get() = id

    val isBundle get() = ourTOC.feedType == "bundle"

    fun setColumns(n: Int) {
        columns = n
    }

    val imageUrl: String? get() = ourTOC.imageUrl

    fun hasPersonalizableItems(): Boolean {
        return !isCoverStories && items.any { ItemFilter.isPersonalizable(it, remoteId) }
    }

    @JvmName("adMetricsTo") fun setAdMetrics(metrics: AdMetricValues?) {
        adMetrics = metrics
    }

    val isInProgress get() = atomicRefreshing.get()

    val isCommunity get() = ourTOC.feedType == "community"

    fun setLastPageKey(p: String?) {
        lastPageKey = p
    }

    fun hasMore() = hasMore

    /**
     * Compares the exact remote id, so an id without the auth/ prefix does not count as cover
     * stories.
     */
    val isCoverStories get() = "auth/flipboard/coverstories" == ourTOC.remoteid

    fun setPageKey(o: String?) {
        pageKey = o
    }

    /**
     * Only profiles compare ids, and only when the current user has an id other than "0".
     */
    val isOwnProfile: Boolean get() {
        return if (isProfile) {
            val userid = FlipboardManager.instance.user.uid
            if (userid != null && userid != "0") {
                userid == ourTOC.userid
            } else false
        } else false
    }

    fun setRemoteIdOverride(remoteId: String?) {
        remoteIdOverride = remoteId
    }

    @JvmName("itemsOf") fun getItems() = items
    @JvmName("remoteIdOf") fun getRemoteId() = remoteId
    @JvmName("metaOf") fun getMeta() = meta
    @JvmName("titleOf") fun getTitle() = title
    @JvmName("userIdOf") fun getUserId() = userId
    @JvmName("coverStoriesOf") fun isCoverStories() = isCoverStories

    val isFreshSection get() = fresh

    /**
     * A group is replaced by its first child; an empty group, or one whose items are null, stays
     * stored as the group itself.
     */
    @JvmName("tocItemTo") fun setTocItem(tocItem: FeedItem?) {
        this.tocItem = tocItem
        if (tocItem != null && tocItem.isGroup()) {
            tocItem.items?.firstOrNull()?.also {
                this.tocItem = it
            }
        }
    }

    /**
     * If the section already has items in memory, returns an observable that emits them immediately.
     * Otherwise the items are read from the disk cache.
     */
    fun getCachedItems(): Observable<List<FeedItem>> {
        // Items in memory are emitted as they are; otherwise the cache load replaces them through
        // setItems and clears the fresh flag.
        return if (items.isNotEmpty()) {
            Observable.just<List<FeedItem>>(items)
        } else SectionDataCache.loadItems(this)
            .doOnNext { list ->
                setItems(list)
                fresh = false
            }
    }

    /**
     * Matches either substring anywhere in the remote id, with or without a prefix.
     */
    val isEdition: Boolean get() {
        return remoteId.contains("flipboard/edition") || remoteId.contains(
            "flipboard/currentedition"
        )
    }

    fun setMarked(e: Boolean) {
        marked = e
    }

    fun isMuted(item: FeedItem): Boolean {
        return currentUser().isMuted(item, isCuratedFeed)
    }

    val lastUpdateTime: Long get() = meta.lastUpdateTime ?: 0L

    val isFlipboardProfile: Boolean get() {
        return isProfile && "flipboard" == service
    }

    /**
     * Only profiles of the default service can be private, either by sidebar style or through a
     * profile pagebox hint in a sidebar group.
     */
    val isPrivateProfile: Boolean get() {
        if (!isFlipboardProfile) {
            return false
        }
        if (hasSidebarStyle("privateProfile")) {
            return true
        }
        // A null group list counts as empty, so without groups only the sidebar style decides.
        val groups: List<SidebarGroup> = sidebarGroups ?: emptyList()
        // The hint counts only when the current user does not own the section, so the owner never
        // sees their own profile as private.
        return groups.asSequence()
            .flatMap { it.renderHints.orEmpty() }
            .filter { hints ->
                hints.style == "profile" && hints.type == "pageboxProfile" && !isOwnedBy(
                    FlipboardManager.instance.user
                )
            }
            .any()
    }

    val cachedSidebarGroups get() = sidebarGroups
    val sidebarGroups2 get() = sidebarGroups

    /**
     * A local database id means the user added the section; following the author counts as well.
     */
    val isFollowing get() = hasLocalId() || ourTOC.isFollowingAuthor

    /**
     * Returns true if the item was picked as the TOC item.
     */
    fun pickTocItem(item: FeedItem?): Boolean {
        // Covers, sidebar items and items without a type or id are rejected and logged.
        if (item?.type != null && !item.isSectionCover() && !item.isSidebar() && item.id != null) {
            // A muted item is logged and gives false, so findTocItem moves on to the next item.
            if (isMuted(item)) {
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.DEFAULT) Logger.tag else Logger.tag + ": " + log.name,
                        "not picking item as toc item, is muted: $item"
                    )
                }
            } else if (item.isGroup()) {

                // The first suitable item of the group is picked.
                val picked = item.items
                    ?.firstOrNull { pickTocItem(it) }

                // The recursive call on the first suitable child has already stored it through
                // setTocItem, so the group only reports success.
                if (picked != null) {
                    return true
                }
            } else if (ItemDisplayUtil.findImage(item) != null || item.imageUrl != null) {
                // Only items with an image found by ItemDisplayUtil or an image URL qualify;
                // others fall through to false.
                val previous = tocItem
                setTocItem(item)
                // Picking the same item again returns true without notifying observers a second
                // time.
                if (previous != null && previous == item) {
                    return true
                }
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.DEFAULT) Logger.tag else Logger.tag + ": " + log.name,
                        "NEW TOC ITEM for " + remoteId + ": old=%" + previous?.id + " new=" + item.id
                    )
                }
                // Sends the stored value, which setTocItem may have replaced with a group's first
                // child.
                notifyObservers(SectionUpdate.NEW_TOC_ITEM, tocItem)
                return true
            }
        } else {
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.DEFAULT) Logger.tag else Logger.tag + ": " + log.name,
                    "item is not valid for picking as tocItem: $item"
                )
            }
        }
        return false
    }

    /**
     * The meta of this section, loaded on first use.
     */
    val meta: Meta get() {
        // The first access runs the lazy load from SectionDataCache; later accesses reuse that
        // Meta.
        return metaHolder.value
    }

    val isRestoring get() = restoring

    fun getMetric(type: String): Observable<Optional<Metric>> {
        // The sidebar groups are fetched on the I/O scheduler, which may read them from the cache.
        return ViewUtils.subscribeOnIo(getSidebarGroups())
            .map { groups ->
                val matchingMetric = groups
                    .filter { it.metrics != null }
                    .flatMap { it.metrics }
                    .firstOrNull { it?.type == type }
                // Takes the first metric of the given type across all groups in order; Optional
                // holds null when none matches.
                Optional(matchingMetric)
            }
    }

    val isDynamicTodayFeed get() = meta.dynamicFeed && ourTOC.isTodayFeed

    val isLikesFeed get() = remoteId.contains("flipboard/curator%2Flikes")

    /**
     * The page key of the last item that has one.
     */
    val nextPageKey: String?
        get() {
            val nextPageKeys: MutableList<String> = ArrayList()
            // Walks from the end, so the first key found belongs to the last item that has one.
            // Example: keys [k1, null, k3] give k3.
            for (item in items.reversed()) {
                val key = item.nextPageKey
                if (key != null) {
                    nextPageKeys.add(key)
                }
            }
            return nextPageKeys.firstOrNull()
        }

    val isLoaded get() = loaded

    val nglFeedConfig: NglFeedConfig? get() {
        // With the experiment off the list is empty and the result is always null; otherwise the
        // first config listing this remote id wins.
        val configs = if (!NglExperiment.isEnabled()) emptyList() else AppConfig.settings.NGLFeedConfigs
        return configs.firstOrNull {
            it.remoteIds.contains(remoteId)
        }
    }

    val isMagazine get() = ourTOC.feedType == "magazine"

    val noItemsText get() = meta.noItemsText

    val isPrivate get() = ourTOC._private

    val partnerId get() = meta.partnerId
    val isProfile get() = ourTOC.feedType == "profile"
    fun getPosition() = position

    val isPublicMagazine get() = isMagazine && meta.magazineVisibility == "public"

    /**
     * Add items to the set of all the items we've seen for this Section
     */
    @Synchronized
    fun addSeenItems(addItems: List<FeedItem>) {
        // Synchronized, and the set is replaced by a new one instead of changed in place, so
        // readers see the old or the new contents, never a partial one.
        if (addItems.isNotEmpty()) {
            val previous = seenItems
            // Ignore ad items
            val filter = ArrayList<FeedItem>()
            for (addItem in addItems) {
                val adHolder = addItem.adHolder
                // Items carrying an ad are never recorded; items without an ad holder are kept.
                if (adHolder?.ad == null) {
                    filter.add(addItem)
                }
            }
            // Set addition drops items equal to ones already seen.
            seenItems = previous + filter
        }
    }

    /**
     * Positions are counted after expandGroupItems, so children of ordinary groups get their own
     * index while carousels and discovery modules stay one entry.
     */
    fun getItemPosition(feedItem: FeedItem): Int {
        val recursiveItems = ArrayList<FeedItem>()

        for (item in items) {
            recursiveItems.addAll(expandGroupItems(item))
        }
        // A direct hit in the flattened list wins.
        val index = recursiveItems.indexOf(feedItem)
        if (index >= 0) {
            return index
        }
        // Otherwise the entry that contains the item, such as a carousel, gives its index.
        // Example: [X, carousel(C1, C2)] returns 1 for C2.
        recursiveItems.forEachIndexed { itemIndex, item ->
            if (item.items.orEmpty().contains(feedItem)
            ) {
                return itemIndex
            }
        }
        // Returned when the item is neither present nor contained in any entry.
        return -1
    }

    fun matchesLink(link: FeedSectionLink?) = link?.remoteid?.let { matchesRemoteId(it) } ?: false

    /**
     * Covers are ignored; a section with no other items returns false rather than true.
     */
    fun allItemsMuted(): Boolean {
        val nonCoverItems = items.filterNot { it.isSectionCover() }.takeIf { it.isNotEmpty() }
        return nonCoverItems?.all { isMuted(it) } == true
    }

    /**
     * The descriptor's own value wins over the user's stored state.
     */
    val prominenceOverrideType: String? get() {
        return ourTOC.prominenceOverrideType
            ?: FlipboardManager.instance.user.userState.state.data.prominenceOverrideType
    }

    /**
     * Example: "foo" matches a descriptor id "auth/foo", but "auth/foo" does not match a
     * descriptor id "foo"; isSameRemoteId accepts both directions.
     */
    fun matchesRemoteId(id: String): Boolean {
        // An id without the auth/ prefix also matches the prefixed remote id
        return id == ourTOC.remoteid || !id.startsWith("auth/") && "auth/$id" == ourTOC.remoteid
    }

    val descriptor get() = ourTOC

    fun getColumns() = columns

    val isSingleAuthor get() = allSameAuthor

    fun canContribute(user: User2): Boolean {
        // Magazines need ownership or the magazine in the user's list; communities need
        // membership. The && binds tighter than ||, so the two cases are separate.
        return isMagazine && (isOwnedBy(user) || user.getMagazine(remoteId) != null) || isCommunity && meta.isMember
    }

    @JvmName("adMetricsOf") fun getAdMetrics() = adMetrics

    val isDynamicFeed: Boolean get() {
        return meta.dynamicFeed && (ourTOC.isTodayFeed || isEdition)
    }

    /**
     * Reading meta here runs its lazy cache load if it has not happened yet.
     */
    override fun toString(): String {
        return "Section[id=" + id + ", " +
                "pos=" + position + ": " +
                "service=" + service + ", " +
                "sectionId=" + remoteId + ", " +
                "remoteId=" + remoteId + ", " +
                "title=" + title + ", " +
                "nitems=" + items.size + ", " +
                "meta=" + meta + ", " +
                "observers=" + observerList + "]"
    }

    fun canBeFollowedBy(user: User2): Boolean {
        val isPrivateProfile = hasSidebarStyle("privateProfile")
        val isUserMagazine = isMagazine && user.getMagazine(remoteId) != null
        // Every condition must hold: the section was not built from items in hand, it can be
        // followed and added, it is not the user's own, not in the user's magazines, not a private
        // profile, not blocking, not a board and not cover stories.
        return !loaded && isFollowable && meta.canAddToFlipboard && !isOwnedBy(user) && !isUserMagazine && !isPrivateProfile && !isBlockingAuthor && !isBoard && !isCoverStories
    }

    fun getLastPageKey() = lastPageKey

    val isTopic get() = ourTOC.feedType == "topic"

    fun clearRemoteIdOverride() {
        remoteIdOverride = null
    }

    fun getPageKey() = pageKey

    /**
     * Returns true if the section is a video section.
     */
    val isVideoSection: Boolean get() {
        return remoteId.startsWith("flipboard/list%2Fvideos%2F") || meta.videoIcon
    }

    fun getDeferredItems() = deferredItems

    fun findTocItem() {
        // none stops at the first item that pickTocItem accepts, and that call has already stored
        // and announced it; only when no item qualifies is the TOC item cleared and null
        // announced.
        if (items.none { pickTocItem(it) }) {
            setTocItem(null)
            notifyObservers(SectionUpdate.NEW_TOC_ITEM, null)
        }
    }

    val remoteId: String get() = ourTOC.remoteid

    fun handleSidebarItem(item: FeedItem) {
        // A "sidebar" item replaces all groups, "group" items update one group, and "EOS" ends a
        // sidebar delivery; other types are ignored.
        if (item.sidebarType == "sidebar") {
            sidebarGroups = item.groups?.let { ArrayList(it) } ?: emptyList()
            // A sidebar without a profile link keeps the old one, since the setter ignores null.
            meta.profileSectionLink = item.profileSectionLink
            saveChanges()
        } else if (item.sidebarType == "group") {
            // A group arriving before its group exists is held until EOS.
            if (updateSidebarGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            // Held items are applied again after the groups may have arrived; ones that still
            // match nothing are dropped with the clear.
            for (sidebarItem in pendingSidebarItems) {
                updateSidebarGroup(sidebarItem)
            }
            pendingSidebarItems.clear()
            // Observers hear about the sidebar once per delivery, at the EOS item, before it is
            // saved to the cache.
            notifyObservers(SectionUpdate.NEW_SIDEBAR_DATA, null)
            SectionDataCache.saveSidebar(
                this
            )
        }
    }

    /**
     * An expanded section always counts as needing a refresh of its TOC item.
     */
    fun needsTocRefresh(): Boolean {
        return expanded || tocItem == null
    }

    fun updateCover(item: FeedItem) {
        val cover = coverItem
        // With no cover nothing changes here, but the items are still flagged and saved and
        // observers are still notified.
        if (cover != null) {
            cover.mainItem = item
            cover.coverImage = item.coverImage
            applyCover(cover)
        }

        // markUpdated(true) sets saveRequested, so the saveChanges call right after writes the
        // items to the cache.
        markUpdated(true)
        saveChanges()
        findTocItem()
        // NEW_TOC_ITEM is sent with null after findTocItem, then END_UPDATE with true ends the
        // update for observers.
        notifyObservers(SectionUpdate.NEW_TOC_ITEM, null)
        notifyObservers(SectionUpdate.END_UPDATE, true)
    }

    /**
     * Force load section items from disk, if they are not present
     */
    fun ensureItemsLoaded(): List<FeedItem> {
        // Reads the disk cache synchronously on the calling thread when the list is empty, and
        // picks a TOC item if none is set.
        if (items.isEmpty()) {
            setItems(SectionDataCache.loadItemsSync(this))
            if (tocItem == null) {
                findTocItem()
            }
        }
        return items
    }

    fun getChanges(): Observable<SectionChange> {
        // hide keeps callers from casting back to the subject and emitting changes themselves.
        return changeSubject.hide()
    }

    fun removeContributor(
        contributorToRemove: Commentary,
        resultObserver: FlapService.ResponseCallback<Map<String, Any>>
    ) {
        // Requires a magazine target in meta; the !! throws when it is null.
        val magazineTarget = meta.magazineTarget!!
        removeContributor(magazineTarget, contributorToRemove, resultObserver)
    }

    // The forms in which the screens ask the section about itself
    val displayTitle: String get() = title ?: ""
    val sectionId: String get() = remoteId
    val feedId: String get() = remoteId
    val isTopicFeed get() = isTopic
    val isFollowed get() = isFollowing
    val isFollowedAuthor get() = ourTOC.isFollowingAuthor
    val isBoardWithoutRootTopic get() = isRootlessBoard
    val isDynamicTodayOrEdition get() = isDynamicFeed
    val isEditionFeed get() = isEdition
    val isPersonalizable get() = canPersonalize()
    val isShareable get() = meta.canShare
    val isUserOwned get() = isOwnedBy(currentUser())
    val isOwnSection get() = isOwnedBy(currentUser())
    val rootTopic get() = ourTOC.rootTopic
    val itemEventBus get() = itemObservers
    val sectionChangedObservable get() = getChanges()
    val isUserMagazine get() = isMagazine && currentUser().getMagazine(remoteId) != null

    /** The user of a profile section, as its meta links to them. */
    fun findProfileUser(): FeedSectionLink? = if (isProfile) meta.profileSectionLink else null

    /** A board is the user's personalized form of a topic. */
    fun isPersonalized(): Boolean = isBoard

    /** The item is hidden (flagged) or muted by the user. */
    fun isItemHidden(item: FeedItem): Boolean = currentUser().isItemHidden(item) || isMuted(item)

    /** The section's page on the web. */
    fun webUrl(): String? = meta.sourceURL

    /** A topic can be narrowed to its subsections; the filter is active while some of them are left out. */
    fun hasFilter(): Boolean = ourTOC.subsections.isNotEmpty()

    /**
     * Returns the same value as isRootlessBoard.
     */
    fun isFilterHidden(): Boolean = isRootlessBoard

    /**
     * Active while the descriptor lists at least one excluded subsection.
     */
    fun isFilterActive(): Boolean = ourTOC.excludedSubsections.isNotEmpty()

    /** How densely the section's pages are laid out, as set for it on the density settings screen. */
    fun density(): String = FlipboardManager.instance.sharedPreferences.getString("section_density_" + remoteId, null) ?: "normal"

    /** A magazine of another user shows its author's profile button. */
    fun canShowProfile(user: User2): Boolean = isMagazine && !isOwnedBy(user) && meta.profileSectionLink != null

    /** The title's arrow (it opens the section switcher) is hidden on the user's own cover stories. */
    fun isDropdownHidden(): Boolean = isCoverStories

    /** Set when the personalize sheet is to be shown once the section is on screen. */
    var pendingPersonalization = false

    /** Whether the personalize sheet preselects the suggested topics: the first time it opens after the section was added. */
    var preselectTopics: Boolean
        get() = pendingPersonalization
        set(value) {
            // Shares its storage with pendingPersonalization, so setting either one changes both.
            pendingPersonalization = value
        }

    /** A theme that the section is shown in instead of the app's, when one was asked for it. */
    var themeOverride: String? = null

    /** The video sections are shown dark. */
    val isDarkMode get() = isVideoSection

    val metaLazy: Meta get() = meta
    val sectionInfo: TocSection get() = ourTOC
    val isForYou get() = isCoverStories
    val requiresTopics get() = isBoard
    val isStatic get() = !canRefresh()
    val isTemporary get() = isFreshSection
    /**
     * The feed ends only when the more flag is clear and no item carries a next page key.
     */
    val isEndOfFeed get() = !hasMore && nextPageKey == null
    /**
     * True until setLoadedData(true) is called; the opposite of hasItemFromRemote.
     */
    val isCached get() = !loadedData
    val hasItemFromRemote get() = loadedData
    val hasAuthor get() = !authorName.isNullOrEmpty()
    val isSelfProfile get() = isOwnProfile
    val profileUserId: String? get() = if (isProfile) userId else null
    val isProfileSidebarVisible get() = isProfile && !isPrivateProfile
    val isContributorsFeed get() = isRootlessBoard
    val authorDisplayName: String? get() = meta.authorDisplayName
    /** The section's author as an item: name, username and image. */
    val authorItem: FeedItem get() = FeedItem().also {
        // Builds a new FeedItem on every access, so changes to it do not reach meta.
        it.authorDisplayName = meta.authorDisplayName
        it.authorUsername = meta.authorUsername
        it.authorImage = meta.authorImage
        it.userid = ourTOC.userid
    }
    val isGroup get() = isCommunity
    fun isOwner(user: User2) = isOwnedBy(user)

    /** "Less like this" teaches the feeds that the server curates for the user: For You, topics, boards. */
    val supportsLessLikeThis get() = isCuratedFeed

    /** Items tell why they are in a feed ("reasons") only in the feeds that the server curates. */
    val suppressesReasons get() = !isCuratedFeed
    /**
     * Null when there is no cover item.
     */
    val coverImage: Image? get() = coverItem?.coverImage
    val authorUsername: String? get() = meta.authorUsername
    val usageInfo: String get() = remoteId
    fun getTrackingId(): String = remoteId
    @JvmName("loadedOf") fun isLoaded() = loaded
    @JvmName("coverStoriesFeedOf") fun isCoverStoriesFeed() = isCoverStoriesFeed
    fun getExistingItems() = getItemEvents()
    fun fetchMagazineMetadata() = loadContributors()

    /** Whether the section already has items to show (other than its cover). */
    fun anyItemMatches() = hasNonCoverItems()

    @JvmName("itemEventBusOf") fun getItemEventBus() = itemObservers
    /** The section shows as the scrolling feed, not flipping pages: the Display mode setting ([FlipboardManager.isQuaraVanEnabled]). */
    fun needsRefresh() = FlipboardManager.instance.isQuaraVanEnabled

    /** The feed is to be fetched: it changed on the server, has no items yet, or a TOC item to fetch. */
    fun needsFetch() = refreshNeeded || !hasItems() || needsTocRefresh()

    /**
     * Set from outside through setNeedsRefresh; only needsFetch reads it.
     */
    private var refreshNeeded = false

    /** Makes [needsFetch] hold (its feed changed on the server), or leaves it to the items and the TOC item. */
    fun setNeedsRefresh(needsRefresh: Boolean) {
        refreshNeeded = needsRefresh
    }
    fun hasItemFromRemote() = loadedData
    fun isItemMuted(item: FeedItem) = isMuted(item)
    fun isEditableBy(user: User2) = canContribute(user)
    fun canAddFor(user: User2) = canBeFollowedBy(user)
    fun findItemForId(itemId: String?) = findItem(itemId)

    fun removeContributorFromMagazine(
        magazineTarget: String,
        contributorToRemove: Commentary,
        resultObserver: FlapService.ResponseCallback<Map<String, Any>>?
    ) = removeContributor(magazineTarget, contributorToRemove, resultObserver)

    companion object {
        const val TYPE_BOARD = "board"

        // Chosen once, when the companion object is initialized, from the app settings of that
        // moment.
        @JvmField
        val NOTIFICATIONS_REMOTE_ID: String = if (AppConfig.settings.enableGroupNotification)
            "auth/flipboard/curator%2Fnotifications%2Fgroup" else "auth/flipboard/curator%2Fnotifications"

        @JvmField
        val NOTIFICATIONS_PATH = "auth/flipboard/curator/notifications/tab/activity"

        @JvmField
        val ACTIVITY_PATH = "auth/flipboard/curator/notifications/tab/content"

        private val log = Logger.create("section")

        // Shared by all sections; events carry the section they concern.
        internal val sectionEvents = EventBus<SectionEvent>()
        val sectionEventsBus: EventBus<SectionEvent> get() = sectionEvents

        @JvmStatic
        fun remoteIdForUsername(username: String) = usernameRemoteId(username)

        // Adds auth/ to either id when it is missing before comparing. Example: "foo" and
        // "auth/foo" match; "foo" and "auth/bar" do not.
        fun remoteIdsMatch(firstRemoteId: String, secondRemoteId: String) = isSameRemoteId(firstRemoteId, secondRemoteId)

        /**
         * The observers for section events.
         */
        fun getObservers(): EventBus<SectionEvent> = sectionEvents

        fun userRemoteId(userId: String): String {
            return "flipboard/user%2F$userId"
        }

        @JvmStatic
        fun usernameRemoteId(username: String): String {
            return "flipboard/username%2F$username"
        }

        /**
         * Returns the user's section with the link's remote id, creating and adding a new one if missing.
         */
        fun getOrCreateSection(sectionLink: ValidSectionLink): Section {
            // Looks up the current user's section by the link's remote id and adds a new one only
            // when it is missing, so repeated calls return the same object.
            val user = FlipboardManager.instance.user
            var sect = user.getSection(sectionLink.remoteId)
            // The new section has no image and uses the link's feed type, title, service and
            // privacy.
            if (sect == null) {
                sect = Section(
                    sectionLink.remoteId,
                    sectionLink.feedType, sectionLink.title,
                    sectionLink.service, null, sectionLink.isPrivate
                )
                user.addSection(sect)
            }
            return sect
        }

        @JvmStatic
        fun fromStorage(dh: DataHolder): Section? {
            // A row without a descriptor blob gives null.
            val bs = dh.getBlob("descriptor") ?: return null
            try {
                val toc = JsonSerializer.fromJson(bs, TocSection::class.java)
                if (toc != null) {
                    val section = Section(toc)
                    // Position and local id come from the row, so the section counts as followed
                    // through hasLocalId when the id is non-zero.
                    section.setPosition(dh.getInt("pos"))
                    section.setLocalId(dh.getInt("id"))
                    return section
                }
            } catch (e: Exception) {
                // Parse errors are logged and lead to null instead of propagating.
                Logger.main.logStackTrace(e)
            }
            return null
        }

        /**
         * Compares two remote ids, ignoring a missing auth/ prefix.
         */
        fun isSameRemoteId(
            firstRemoteId: String,
            secondRemoteId: String
        ) = (if (firstRemoteId.startsWith("auth/")) firstRemoteId else "auth/$firstRemoteId") == if (secondRemoteId.startsWith("auth/")) secondRemoteId else "auth/$secondRemoteId"

    }
}
