/*
 * Builds one section's scrolling feed page and keeps it in step with the section's item stream,
 * the user's social events and the ad pipeline. The init block works out the usable height, builds
 * an optional action bar, and wraps the RecyclerView in a column, which sits centred at a fixed
 * width on tablets. It also connects the adapter, ad manager and action helper. onCreate
 * subscribes to scroll, app-resume, social, mute, section-change, item and consent streams, and
 * routes item events through onSectionEvent, which resets or fills the adapter. Forward scrolling
 * counts newly seen content items and calls requestAds. That method defers while consent is
 * pending; otherwise the ad manager calls back into loadAdInternal and collectAdHolders.
 * lastItemIndex, itemsSeen, waitingForConsent and initialLoadDone are the state these paths share.
 */
package app.cynono

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.service.AdConfig
import analytics.UsageEvents
import common.ErrorReporter
import app.ui.FlipboardLauncher
import app.ui.Logger
import app.ui.SectionActions
import app.ui.SectionState
import common.Snackbars
import app.ui.SocialActions
import util.bindTo
import app.settings.ConsentManager
import app.settings.NavigationHelper
import experiments.FeedExperiments
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.HeaderSpaceItemDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardEvents
import flipboard.gui.board.FeedPage
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.ScrollableSectionView
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.PageViewTracker
import flipboard.gui.section.SectionFlipHelper
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionSwitcherView
import flipboard.gui.viewHolders
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdTracker
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemCacheHelper
import flipboard.service.Section
import flipboard.service.SectionChangedEvent
import flipboard.service.SectionStatusDisplay
import flipboard.service.User
import flipboard.service.User2
import flipboard.service.fetchItems
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import res.AnimRes
import res.ColorIds
import app.resources.ColorRes
import res.DimenRes
import app.resources.StringRes
import reactive.ObserverAdapter
import flipboard.io.SectionRequests
import events.EditionChangedEvent
import flipboard.gui.ItemLayoutBase
import ads.AdQueryConfig
import quaravan.QuaraVanView
import util.AppStateHelper
import util.DisplayUtils
import util.ViewUtils
import java.util.TreeMap
import kotlin.math.max

/**
 * headerHeight pushes the list content, the pull-to-refresh spinner and the usable height below a
 * header drawn by the caller. isInHomeCarousel removes the action bar and uses the carousel tab
 * and footer sizes instead of the title bar.
 */
class SectionPageView(
        private val activity: FlipboardActivity,
        model: SectionState,
        section: Section,
        navFrom: String,
        private val showReadMoreOnFlipboardButton: Boolean,
        private val isInHomeCarousel: Boolean,
        private val headerHeight: Int = 0,
        private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
        private val parentSection: Section? = null,
        private val subsections: List<ValidSectionLink>? = null,
        subsectionsBarState: QuaraVanView.SavedState? = null,
        navFromSection: Section? = null,
        navFromItem: FeedItem? = null,
        hideActionBar: Boolean = false,
        navFromFilter: UsageEvent.Filter? = null
) : ScrollableSectionView(section, model, navFrom) {
    /**
     * Number of content items that have come into view since the last placed ad or the last full
     * reload. It is passed to fetchAd and zeroed whenever a scroll reveals a placed ad.
     */
    private var itemsSeen = 0
    /**
     * Becomes true on the first Beginning event. Before that, ItemLoaded events only show the
     * spinner, and End adds all of section.items at once.
     */
    private var initialLoadDone = false
    /**
     * Set when requestAds stops for missing consent. Either consent bus then clears it and retries
     * requestAds.
     */
    private var waitingForConsent = false

    /**
     * The manager places ads through loadAdInternal and reads the ads already in the list through
     * collectAdHolders. Both callbacks reach the adapter, which is assigned later in init, so they
     * must not run before init finishes.
     */
    private val adManager = BriefingAdManager(activity, false, adQueryConfig = AdQueryConfig(),
            tryToPlaceAd = { adHolder -> loadAdInternal(adHolder) },
            getPlacedAds = { collectAdHolders() })
    private val feedConfig: NglFeedConfig? = section.nglFeedConfig
    private val adHelper = AdHelper(activity, adManager)
    private val screenWidth = DisplayUtils.screenWidth()
    /**
     * Usable height for feed content, assigned once in init and handed to the adapter.
     */
    private val contentHeight: Int
    override val layoutManager: LinearLayoutManager
    override val headerView: PageViewTracker
    private val pageWrapper: ActivePageRecyclerViewWrapper
    @SuppressLint("InflateParams")
    private val actionBar: FeedActionBar?
    private val contentLayout: LinearLayout
    override val rootView: View
    /**
     * Highest last-visible adapter position already processed by the scroll listener, or -1 before
     * the first layout or after a full reset. It bounds ad discarding, ad lookups and the selected
     * cell.
     */
    private var lastItemIndex = -1
    private val actionHelper: SectionActions
    private val adapter: SectionFeedAdapter
    override val recyclerView: RecyclerView
    private val swipeRefresh: SwipeRefreshLayout

    init {
        // Example: with a 1920 px screen, a 100 px carousel tab, a 120 px footer and no header,
        // the height is 1920 − 100 − 0 − 120 = 1700. Outside the carousel, only the title bar
        // height and headerHeight are subtracted.
        contentHeight = if (isInHomeCarousel) {
            val carouselTabHeight = activity.resources.getDimensionPixelSize(DimenRes.home_carousel_tab_height)
            val carouselFooterHeight = activity.resources.getDimensionPixelSize(DimenRes.home_carousel_footer_height)
            DisplayUtils.screenHeight(activity) - carouselTabHeight - headerHeight - carouselFooterHeight
        } else {
            val titleBarHeight = activity.resources.getDimensionPixelSize(DimenRes.action_bar_height)
            DisplayUtils.screenHeight(activity) - titleBarHeight - headerHeight
        }
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        headerView = PageViewTracker(true, isInHomeCarousel, parentSection, navFromSection, navFromItem, navFromFilter)

        pageWrapper = ActivePageRecyclerViewWrapper(activity)

        // The action bar exists only outside the home carousel and when hideActionBar is false.
        // Every later use goes through a null check or a safe call.
        actionBar = if (!isInHomeCarousel && !hideActionBar) {
            FeedActionBar(activity).apply {
                backButton.setOnClickListener { onBackClick(model, this@SectionPageView, this, it) }
                flipboardButton.setOnClickListener { onFlipboardButtonClick(this, this@SectionPageView, it) }
                sectionTitleView.setOnClickListener { onSectionTitleClick(this@SectionPageView, section, it) }
                shareButton.setOnClickListener { onShareClick(this@SectionPageView, it) }
                flipButton.setOnClickListener { onFlipClick(this@SectionPageView, it) }
                flipComposeButton.setOnClickListener { onFlipComposeClick(section, this@SectionPageView, it) }
                personalizeButton.setOnClickListener { onPersonalizeClick(this@SectionPageView, section, it) }
                setNavFrom("layout")
                // The header is filled immediately so the bar has a title before any items arrive.
                // It is refreshed again on each Middle event.
                updateHeader(section, parentSection, subsections, showReadMoreOnFlipboardButton)
                overflowButton.setOnClickListener { showOverflowMenu(this@SectionPageView, section, this, it) }
            }
        } else null

        contentLayout = LinearLayout(activity).apply {
            setBackgroundColor(ViewUtils.getThemeColor(activity, ColorRes.primary_background))
            orientation = LinearLayout.VERTICAL
            if (actionBar != null) {
                addView(actionBar, -1, activity.resources.getDimensionPixelSize(DimenRes.action_bar_height))
                // The section title in the bar is shown only while the list's header has almost
                // scrolled away, so the title never appears twice at once.
                pageWrapper.setOnHeaderViewVisibilityChange { height: Int ->
                    val heightFloat = height.toFloat()
                    if (heightFloat <= 50f) {
                        // Fade the section title out while the header is still within 50px
                        actionBar.sectionTitleView.apply {
                            // Example: a reported height of 25 gives an alpha of (50 − 25) / 50 =
                            // 0.5, and a height of 0 gives full opacity.
                            alpha = (50f - heightFloat) / 50f
                            visibility = View.VISIBLE
                        }
                    } else {
                        actionBar.sectionTitleView.apply {
                            alpha = 0f
                            visibility = View.INVISIBLE
                        }
                    }
                }
            }
            addView(pageWrapper, LinearLayout.LayoutParams(-1, -1).apply {
                // In the carousel, the list starts below the carousel tab strip.
                topMargin = if (isInHomeCarousel) resources.getDimensionPixelSize(DimenRes.home_carousel_tab_height) else 0
            })
        }

        // On tablets the content column is capped at max_content_width and centred on the
        // secondary background. On phones the column is the root itself.
        rootView = if (FlipboardManager.instance.isTablet) {
            FrameLayout(activity).apply {
                setBackgroundColor(ViewUtils.getThemeColor(activity, ColorRes.secondary_background))
                addView(contentLayout, FrameLayout.LayoutParams(activity.resources.getDimensionPixelSize(DimenRes.max_content_width), -2, Gravity.CENTER))
            }
        } else {
            contentLayout
        }

        // The selected cell and the item ids are passed as lambdas, so they are read from the
        // current lastItemIndex each time they are used, not fixed at construction.
        actionHelper = SectionActions(activity, parentSection, section, onUserSelectedSubsection, model, navFromItem, rootView,
                { getSelectedCell() }, "layout", SimilarArticleHandler(section) { getSelectedItemIds() })

        adapter = SectionFeedAdapter(activity, layoutManager, adManager, section, parentSection, subsections, subsectionsBarState,
                actionHelper, adHelper, feedConfig, isInHomeCarousel, screenWidth, contentHeight, headerView)

        recyclerView = pageWrapper.recyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(HeaderSpaceItemDecoration(1, headerHeight))
        recyclerView.addItemDecoration(adapter.itemDecoration)

        // Snapping applies only to children whose view type the adapter reports as snappable.
        if (FeedExperiments.snapScrolling.isEnabled()) {
            val isSnappable: (View) -> Boolean = { child ->
                SectionFeedAdapter.isSnappable(layoutManager.getItemViewType(child))
            }
            ItemSnapHelper(isSnappable).attachToRecyclerView(recyclerView)
        }

        // Record the last visible position once the list has been laid out
        if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
            if (lastItemIndex == -1) lastItemIndex = layoutManager.findLastVisibleItemPosition()
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    if (lastItemIndex == -1) lastItemIndex = layoutManager.findLastVisibleItemPosition()
                }
            })
        }

        swipeRefresh = pageWrapper.swipeRefreshLayout
        // Static sections cannot be pulled to refresh. They also skip the initial fetch in
        // onCreate.
        if (section.isStatic) {
            swipeRefresh.isEnabled = false
        }

        swipeRefresh.setColorSchemeResources(ColorIds.swipe_refresh)
        // A pull refetches the section. The spinner is turned off by the End or Failed event, or
        // by a stream error.
        swipeRefresh.setOnRefreshListener { section.fetchItems(false, true) }
        val swipeDistance = activity.resources.getDimensionPixelSize(DimenRes.swipe_refresh_distance)
        // The spinner's start and end positions are shifted by headerHeight. For example, a 200 px
        // header with a 64 px distance gives a 200 to 264 px range.
        swipeRefresh.setProgressViewOffset(false, headerHeight, swipeDistance + headerHeight)
    }

    private fun onBackClick(model: SectionState, pageViewTracker: SectionPageView, actionBar: FeedActionBar, view: View) {
        // A page opened from a push notification goes through handleBack, so the user lands in the
        // app's main screen. Any other origin just finishes the activity.
        val startedFromPushNotification = model.name == "push_notification"
        if (startedFromPushNotification) {
            handleBack(actionBar, pageViewTracker)
        } else {
            // Finishing the activity returns to whatever screen launched it.
            pageViewTracker.activity.finish()
        }
    }

    private fun onFlipboardButtonClick(actionBar: FeedActionBar, pageViewTracker: SectionPageView, view: View) {
        handleBack(actionBar, pageViewTracker)
    }

    private fun onSectionTitleClick(pageViewTracker: SectionPageView, section: Section, view: View) {
        // With a parent section, the switcher also gets its subsections and the selection
        // callback, so the user can jump between sibling subsections.
        if (pageViewTracker.parentSection != null) {
            SectionSwitcherView(pageViewTracker.activity, section, pageViewTracker.parentSection, pageViewTracker.subsections, pageViewTracker.onUserSelectedSubsection).show()
        } else {
            SectionSwitcherView(pageViewTracker.activity, section).show()
        }
    }

    private fun onShareClick(pageViewTracker: SectionPageView, view: View) {
        pageViewTracker.actionHelper.share("layout_nav_bar")
    }

    private fun onFlipClick(pageViewTracker: SectionPageView, view: View) {
        pageViewTracker.actionHelper.flip("layout_nav_bar")
    }

    private fun onFlipComposeClick(section: Section, pageViewTracker: SectionPageView, view: View) {
        UsageEvents.create(section.usageInfo, "flip_compose").submit()
        // The result callback refetches the section only when the compose screen reports
        // RESULT_OK.
        IntentFactory.openFlipCompose(pageViewTracker.activity, section.meta.profileSectionLink,
                section.remoteId, 23422) { requestCode, resultCode, data ->
            onFlipComposeResult(section, requestCode, resultCode, data)
        }
    }

    private fun onPersonalizeClick(pageViewTracker: SectionPageView, section: Section, view: View) {
        // Customisation targets the parent section when there is one, so a subsection page edits
        // its parent board.
        val sectionArg = pageViewTracker.parentSection ?: section
        BoardCustomizePresenter.show(pageViewTracker.activity, sectionArg,
                UsageEvent.MethodEventData.personalize, "layout_nav_bar") { changed: Boolean ->
            BoardEvents.onPersonalizeClosed(pageViewTracker.activity, sectionArg, "layout_nav_bar", changed)
        }
    }

    private fun handleBack(actionBar: FeedActionBar, pageViewTracker: SectionPageView) {
        // In the briefing-plus mode the full app is opened with a back transition and this
        // activity finishes. Otherwise the main intent is launched on top, and this activity stays
        // alive.
        if (FlipboardManager.instance.isBriefingPlus) {
            FlipboardLauncher.openFlipboardApp(actionBar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            pageViewTracker.activity.overridePendingTransition(AnimRes.back_enter, AnimRes.back_exit)
            pageViewTracker.activity.finish()
        } else {
            pageViewTracker.activity.launchIntent(pageViewTracker.activity.createMainIntent("single_item_back"))
        }
    }

    /**
     * The menu is rebuilt on every tap, so each item reflects the section's current flags. Refresh
     * is always present; sharing needs a non-private section, and reporting needs a topic, author
     * or community section.
     */
    private fun showOverflowMenu(pageViewTracker: SectionPageView, c: Section, actionBar: FeedActionBar, view: View) {
        OverflowMenu(pageViewTracker.activity, view).apply {
            addItem(StringRes.refresh) {
                pageViewTracker.refresh(false)
            }
            if (!c.isPrivate) {
                addItem(StringRes.share) {
                    SocialActions.shareSection(pageViewTracker.activity, c, "layout")
                }
            }
            if (c.isTopic || c.hasAuthor || c.isCommunity) {
                addItem(StringRes.report) {
                    SocialActions.reportSection(pageViewTracker.activity, c, "layout_nav_bar")
                }
            }

            // Ownership also hides "add to magazine" below, so owners see edit and delete instead.
            val isMyMagazine = c.isOwnedBy(FlipboardManager.instance.user)
            if (c.isMagazine && isMyMagazine) {
                addItem(StringRes.edit_magazine) {
                    val myMagazines = FlipboardManager.instance.user.magazines
                    // If the magazine is not in the user's magazine list, the tap does nothing.
                    myMagazines.find { it.remoteid == c.remoteId }?.let { myMagazine ->
                        MagazineActions.editMagazine(myMagazine, pageViewTracker.activity, null, "section_item")
                    }
                }
                addItem(StringRes.delete_magazine) {
                    MagazineActions.deleteMagazine(pageViewTracker.activity, c, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }

            // None of the profile, follow or block entries appear on the user's own profile.
            if (!c.isSelfProfile) {
                if (c.hasAuthor) {
                    val profileSectionLink = c.meta.profileSectionLink
                    profileSectionLink?.let {
                        addItem(StringRes.view_profile) {
                            SocialActions.openProfile(pageViewTracker.activity, profileSectionLink)
                        }
                    }

                    // The label is chosen from the follow state when the menu opens. The action
                    // toggles whatever the state is when tapped.
                    addTextItem(actionBar.context.getString(if (c.isFollowing) StringRes.unfollow_with_name else StringRes.follow_with_name, c.title)) {
                        SocialActions.toggleFollow(c, pageViewTracker.activity)
                    }
                }
                if (c.isProfile) {
                    // Blocking is offered only when the profile carries a user id.
                    c.profileUserId?.let { userId ->
                        addItem(StringRes.block_user) {
                            SocialActions.Profiles.blockUser(pageViewTracker.activity, userId, c.meta.authorUsername, c)
                        }
                    }
                }
            }

            if (!isMyMagazine && FlipboardManager.instance.user.canAddToMagazine(c)) {
                addItem(StringRes.add_to_magazine) { SectionFlipHelper.addToMagazine(pageViewTracker.activity, c) }
            }

            show()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The wrapper is initialised before listeners are attached to its RecyclerView.
        pageWrapper.initialize()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Work happens only once scrolling stops on an active page. The next five items
                // are prefetched, and the first visible item's id is stored in the model so a
                // recreated page can restore its place. A null id is stored when nothing is
                // visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                    saveCache(adapter.getUpcomingItems(5))
                    val currentItem = adapter.getFirstVisibleFeedItem()

                    model.savedItemIds.put(section, currentItem?.id)

                    if (currentItem != null) {
                        if (log.isEnabled) {
                            Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                    "[${section.title}] save position at item: ${currentItem.id} - ${currentItem.legacyItem.title}")
                        }
                        // Every bound item layout is told the scroll has settled. This is skipped
                        // when no feed item is visible.
                        for (holder in recyclerView.viewHolders()) {
                            if (holder.itemView is ItemLayoutBase) {
                                (holder.itemView as ItemLayoutBase).onScrollSettled()
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // the end of the feed is in view: the next page loads
                if (section.hasMore() && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    SectionRequests.fetchMore(section).subscribe(EditionChangedEvent())
                }
                // Ad accounting runs only on downward scrolls that reveal positions past
                // lastItemIndex, so each position is counted once.
                if (dy > 0) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    if (lastVisibleItem > lastItemIndex) {
                        val adCache = adManager.getPlacedAdsInRange(lastItemIndex, false, lastVisibleItem, true)
                        for (adHolder in adCache.values) {
                            val ad = adHolder.ad
                            model.pageTrackers[section]?.onAdPlaced()

                            // A "no-ad" placement is still logged, as a skipped impression.
                            if (ad.ad_type == "no-ad") {
                                adManager.logImpression(adHolder.ad, adHolder.ad.impression_tracking_urls, AdTracker.TrackingEvent.SKIPPED)
                            }

                            // The reported index counts only package, ad and carousel items. The
                            // ad's position is reported one lower than stored.
                            val adItem = findAdItem(adHolder)
                            val adIndex = findAdItemIndex(adItem)
                            val drift = adItem.drift
                            ad.placementIndex = adIndex
                            ad.sectionId = section.remoteId
                            UsageEvents.submitAdPlacement(section, adIndex, adHolder.ad.position - 1, drift, adHolder.ad)

                            if (log.isEnabled) {
                                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "Ad placement usage event: Ad ${ad.position - 1} at index $adIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift")
                            }
                        }
                        // Any ad placed within the newly revealed range restarts itemsSeen. Only
                        // the last key of the range is used for that.
                        val lastAdIndex = adCache.keys.lastOrNull() ?: -1

                        // A newly placed ad restarts the count of items seen since the last ad
                        if (lastAdIndex > -1) {
                            itemsSeen = 0
                        }

                        // Example: lastItemIndex 4, last ad at 6 and last visible 9 give a first
                        // new index of 7, so items 7 to 9 are counted. If max + 1 exceeded 9, the
                        // start is capped at 9 so the sublist stays valid.
                        val firstNewItemIndex = (max(lastAdIndex, lastItemIndex) + 1).coerceAtMost(lastVisibleItem)
                        val itemsSinceLastScroll = adapter.items.subList(firstNewItemIndex, lastVisibleItem + 1)
                        itemsSeen += itemsSinceLastScroll.countContentItems()

                        // The boundary moves before requestAds, so fetchAd sees the updated
                        // position and count.
                        lastItemIndex = lastVisibleItem
                        requestAds()
                    }
                }
            }
        })

        subscriptions.add(AppStateHelper.events
                .filter { it is AppStateHelper.Event.Resumed }
                .doOnNext {
                    // On app resume, a started page tracker restarts for this page index. Ads the
                    // manager discards past lastItemIndex are then removed from the adapter by
                    // their returned indices.
                    val tracker = model.pageTrackers[section]
                    if (tracker != null && tracker.isStarted) {
                        model.pageTrackers[section]?.restart(section, pageIndex)
                    }
                    val clearedAdIndices = adManager.discardUnseenAds(lastItemIndex)
                    adapter.removeItemsAt(clearedAdIndices)
                }
                .bindTo(recyclerView)
                .subscribe())

        subscriptions.add(ViewUtils.observeOnMain(FlipboardManager.instance.user.socialEventBus.events())
                .doOnNext { event ->
                    if (event is User.ItemUpdated) {
                        // Updates carry a payload for partial rebinding; removals rebind the item
                        // without one.
                        adapter.updateItem(event.item, event.payload)
                    } else if (event is User.ItemRemoved) {
                        adapter.updateItem(event.item)
                    }
                }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        // the muted source's rows read "Item hidden"; the undo restores them
        subscriptions.add(ViewUtils.observeOnMain(FlipboardManager.instance.user.itemMessageBus.events().filter { it is User2.HideMatchingItems })
                .doOnNext { adapter.updateItemContent(0) }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))
        subscriptions.add(ViewUtils.observeOnMain(FlipboardManager.instance.user.muteEventBus.events())
                .doOnNext { adapter.restoreDisplayedItems() }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        subscriptions.add(ViewUtils.observeOnMain(User.eventBus.events().filter { it is SectionChangedEvent }.map { it as SectionChangedEvent })
                .doOnNext { event ->
                    val headerSection = parentSection ?: section
                    // The bar's follow and personalize buttons follow the header section, which is
                    // the parent when there is one. Changes to other sections are ignored.
                    if (headerSection.remoteId == event.section.remoteId) {
                        actionBar?.updateFollowAndPersonalizeButtons(headerSection)
                    }
                }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        subscriptions.add(ViewUtils.observeOnMain(section.itemEventBus.events())
                .doOnNext { event ->
                    if (event is Section.ItemsEvent.Beginning) {
                        // A fresh load clears the saved scroll position, so old positions are not
                        // restored against new content.
                        model.savedItemIds.remove(section)
                    }
                    onSectionEvent(event)
                }
                .doOnError { e ->
                    swipeRefresh.isRefreshing = false
                    Snackbars.show(rootView, activity, StringRes.feed_load_error, -1)
                    ErrorReporter.report(e, "Error occurred during NGL feed processing")
                }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        // With no saved position and a non-static section, a fetch starts, and the spinner follows
        // fetchItems' return value. Otherwise the existing items are replayed through
        // onSectionEvent, and the list scrolls to the saved item once End arrives.
        val savedItemId = model.savedItemIds[section]
        if (savedItemId == null && !section.isStatic) {
            swipeRefresh.isRefreshing = section.fetchItems(false, true)
        } else {
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "[${section.title}] try restore position at item: $savedItemId")
            }
            subscriptions.add(ViewUtils.observeOnMain(section.getExistingItems())
                    .doOnNext { event ->
                        onSectionEvent(event)
                        if (savedItemId != null && event is Section.ItemsEvent.End) {
                            val index = adapter.findPositionOfItem(savedItemId)
                            if (log.isEnabled) {
                                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "[${section.title}] item found; restoring position to: $savedItemId")
                            }
                            recyclerView.scrollToPosition(index)
                        }
                    }
                    .bindTo(rootView)
                    .subscribeWith(ObserverAdapter()))
        }

        // Two consent buses can wake a deferred ad request. Each clears the flag before calling
        // requestAds, and requestAds sets it again if the other consent is still missing, so the
        // later bus retries.
        subscriptions.add(ViewUtils.subscribeOnMain(ConsentManager.consentReadyBus.events())
                .doOnNext {
                    if (waitingForConsent) {
                        val adLog = AdTracker.log
                        if (adLog.isEnabled) {
                            Log.d(if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                                    "[${section.title}] consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        requestAds()
                    }
                }
                .doOnError { throwable -> ErrorReporter.report(throwable, null) }
                .subscribe())

        // Same retry as above, driven by the second consent bus.
        subscriptions.add(ViewUtils.subscribeOnMain(NavigationHelper.consentReadyBus.events())
                .doOnNext {
                    if (waitingForConsent) {
                        val adLog = AdTracker.log
                        if (adLog.isEnabled) {
                            Log.d(if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                                    "[${section.title}] GDPR consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        requestAds()
                    }
                }
                .doOnError { throwable -> ErrorReporter.report(throwable, null) }
                .subscribe())
    }

    override fun onDestroy() {
        // Unseen ads past the last processed position are discarded before the manager is
        // destroyed and the base teardown runs.
        adManager.discardUnseenAds(lastItemIndex)
        adManager.destroy()
        super.onDestroy()
    }

    private fun updateSectionState(feedItems: List<FeedListItem>) {
        // The section's page tracker, if any, is told which feed items are now visible.
        model.pageTrackers[section]?.updateVisibleItems(feedItems.toFeedItems(), section, model.navFrom)
    }

    override fun refreshHeader() {
        // Refreshes the page tracker from the adapter's currently visible items.
        model.pageTrackers[section]?.updateVisibleItems(adapter.getVisibleItems().toFeedItems(), section, model.navFrom)
    }

    override fun reloadItems() {
        super.reloadItems()
        // After the base reload, the tracker and the item prefetch are refreshed in the same way
        // as after an End event.
        updateSectionState(adapter.getVisibleItems())
        saveCache(adapter.getUpcomingItems(5))
    }

    override fun getFeedItems(): List<FeedItem> {
        return adapter.getVisibleItems().toFeedItems()
    }

    override fun onVisibilityChanged(visible: Boolean, userInitiated: Boolean) {
        super.onVisibilityChanged(visible, userInitiated)
        actionHelper.similarArticleHandler?.setActive(visible)
    }

    private fun saveCache(items: List<FeedListItem>) {
        // Items are grouped for the cache, with the section's cached flag passed along, and then
        // prefetched.
        val itemsById = ItemCacheHelper.collect(items.toFeedItems(), false, section.isCached)
        FlipboardManager.instance.itemCache.prefetch(itemsById)
    }

    private fun onSectionEvent(event: Section.ItemsEvent) {
        when (event) {
            is Section.ItemsEvent.Beginning -> {
                initialLoadDone = true

                // Only a non-continuation start clears everything. Unseen ads are discarded using
                // the old lastItemIndex before it is reset to -1. itemsSeen and the floating-view
                // coordinator are reset as well.
                if (!event.isContinuation) {
                    adapter.reset()
                    adManager.discardUnseenAds(lastItemIndex)
                    lastItemIndex = -1
                    itemsSeen = 0
                    pageWrapper.floatingViewCoordinator.reset()
                    adManager.reset()
                }
            }

            is Section.ItemsEvent.Middle -> {
                // Each Middle event refetches magazine metadata for magazine sections and
                // refreshes the action bar header.
                if (section.isMagazine) {
                    section.fetchMagazineMetadata()
                }
                actionBar?.updateHeader(section, parentSection, subsections,
                        showReadMoreOnFlipboardButton)
            }

            is Section.ItemsEvent.ItemLoaded -> if (initialLoadDone) {
                // After the first Beginning, items are appended one by one; items that fail
                // toValidItem are dropped.
                event.item.toValidItem()?.let {
                    adapter.addIncomingItem(it)
                }
            } else {
                swipeRefresh.isRefreshing = true
            }

            is Section.ItemsEvent.End -> {
                swipeRefresh.isRefreshing = false
                if (!initialLoadDone) {
                    // If no Beginning arrived, the whole item list is added at End instead.
                    // Invalid items are skipped in the same way.
                    section.items.forEach { feedItem -> feedItem.toValidItem()?.let { adapter.addIncomingItem(it) } }
                }
                val item = section.items.lastOrNull()?.toValidItem()

                // A preselected last item is opened directly
                if (item != null && item.legacyItem.preselected && !model.preselectedItemOpened) {
                    model.preselectedItemOpened = true
                    SectionItemOpener.openItem(item, section, 0,
                            activity = activity, showSocialCard = true, itemView = null, navFrom = model.navFrom)
                    activity.overridePendingTransition(0, 0)

                    if (section.items.size == 1 && section.isTemporary) {
                        activity.finish()
                    }
                }

                // The adapter is told population is finished only when the section reports the end
                // of its feed.
                if (section.isEndOfFeed) {
                    adapter.populationFinished()
                }

                // The tracker is updated only for an active page. Prefetching runs either way.
                if (isActive) {
                    updateSectionState(adapter.getVisibleItems())
                }
                saveCache(adapter.getUpcomingItems(5))
            }

            is Section.ItemsEvent.Failed -> {
                swipeRefresh.isRefreshing = false
            }

            is Section.ItemsEvent.Message -> {
                // Status messages are shown for this section's service and remote id, in carousel
                // or normal form.
                SectionStatusDisplay.show(section.service, section.remoteId, event.message, isInHomeCarousel)
            }
        }
    }

    private fun onFlipComposeResult(section: Section, requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            section.fetchItems(false, true)
        }
    }

    /** Fetches the section's items again, showing the refresh spinner while they load. */
    fun refresh(userInitiated: Boolean) {
        // The spinner shows only if fetchItems reports that a fetch started.
        swipeRefresh.isRefreshing = section.fetchItems(userInitiated, true)
    }

    private fun insertFeedItem(feedItem: FeedItem) {
        val feedItemValid = feedItem.toValidItem()

        feedItemValid?.apply {
            // The item goes just after the last visible row. findLastVisibleItemPosition returns
            // -1 with no visible rows, which gives 0 and skips the insert.
            val lastItem = layoutManager.findLastVisibleItemPosition() + 1
            if (lastItem > 0) {
                log.info("Inserting item at $lastItem.")
                adapter.insertItemAt(this, lastItem)
            }
        }
    }

    private fun requestAds() {
        // Until the list has a measured size, no ad is requested, because fetchAd needs the
        // height.
        val containerWidth = recyclerView.width
        val containerHeight = recyclerView.height

        if (containerWidth <= 0 || containerHeight <= 0) {
            return
        }

        // Consent checks run before any fetch. A missing consent sets waitingForConsent, and the
        // consent buses resume the request.
        if (ConsentManager.needsConsent()) {
            val adLog = AdTracker.log
            if (adLog.isEnabled) {
                Log.d(if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "[${section.title}] Waiting for CCPA Consent to fetch ads")
            }
            waitingForConsent = true
            return
        }

        if (NavigationHelper.needsConsent()) {
            val adLog = AdTracker.log
            if (adLog.isEnabled) {
                Log.d(if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "[${section.title}] Waiting for GDPR Consent to fetch ads")
            }
            waitingForConsent = true
            return
        }

        // The available height is the list height minus the adapter's top offset, in dp. Blocked
        // recaps and brand-safety keys are passed as lambdas, so they are computed only if the
        // manager asks, from the slot at lastItemIndex.
        adManager.fetchAd(
                section,
                section.remoteId,
                layoutManager.findFirstVisibleItemPosition(),
                DisplayUtils.pixelsToDp(containerHeight - adapter.topOffset(), activity),
                lastItemIndex,
                itemsSeen,
                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                pageWrapper.floatingViewCoordinator,
                { adapter.getBlockedRecaps(lastItemIndex) },
                { adapter.findBrandSafetyAdSlot(lastItemIndex)?.run { BrandSafetyKeys(itemIds.toList(), serviceIds.toList(), assetIds.toList(), urls.toList(), firstItemText, firstItemFlag) } })
    }

    private fun removeAdPlaceholders() {
        adapter.removeAdPlaceholders()
    }

    /**
     * The selected cell and item ids are both taken at lastItemIndex, the last position processed
     * during scrolling.
     */
    private fun getSelectedCell(): FeedPage = adapter.getPage(lastItemIndex)

    private fun getSelectedItemIds(): List<String> = adapter.getItemIds(lastItemIndex)

    private fun loadAdInternal(adHolder: AdTracker.AdHolder) {
        // The adapter places the ad relative to the visible range. The trailing callback lets it
        // ask the manager to replace the ad with a brand-safety one.
        adapter.placeAd(
            adHolder,
            layoutManager.findFirstVisibleItemPosition(),
            lastItemIndex,
            pageWrapper.floatingViewCoordinator
        ) {
            adManager.replaceWithBrandSafetyAd(adHolder, section, pageWrapper.floatingViewCoordinator)
        }
    }

    /**
     * Returns the ad holders of the adapter's ad items, keyed by their adapter position.
     */
    private fun collectAdHolders(): TreeMap<Int, AdTracker.AdHolder> {
        // TreeMap keeps the holders in ascending adapter position. Items that are not ad items, or
        // ad items without a holder, are skipped.
        val adHolders = TreeMap<Int, AdTracker.AdHolder>()
        for ((index, item) in adapter.items.withIndex()) {
            (item as? PackageAdItem<*>)?.adHolder?.let { holder ->
                adHolders[index] = holder
            }
        }
        return adHolders
    }

    private fun findAdItem(adHolder: AdTracker.AdHolder): PackageAdItem<*> {
        // The holder is matched by equality against each ad item's holder.
        return adapter.items.filterIsInstance<PackageAdItem<*>>().first { it.adHolder == adHolder }
    }

    // The placement index only counts package, ad and carousel items
    private fun findAdItemIndex(packageAdItem: PackageAdItem<*>): Int {
        // indexOf gives -1 if the ad item is not among the filtered items.
        return adapter.items.filter { it is PackageItem || it is PackageAdItem<*> || it is CarouselItem }.indexOf(packageAdItem)
    }

    companion object {
        /**
         * Debug logs from this page use this logger. Each log call prints the shared tag, followed
         * by the logger name when it is not the main logger.
         */
        private val log = Logger.create("curated package")
    }

    interface AdEventListener {
        fun onAdShown(ad: Ad)
        fun onAdClicked(ad: Ad, adView: View)
        fun onAdHidden(ad: Ad)
        fun onAdClosed(ad: Ad)
    }
}
