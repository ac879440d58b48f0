/*
 * Shows one storyboard feed item as a horizontal carousel of pages laid over a shared panning
 * background image, and reports page views, ad displays, impressions and swipes for it. bind
 * flattens the item into carousel entries, with one entry per page of a multi-page item plus
 * companion ads placed by index, and createView then builds a view for each entry. Scroll
 * callbacks shift the background out of the way outside the multi-page span and pan it inside.
 * setActive and onPageSelected share currentPage, the view timer and the ad subscription to start
 * and stop tracking. setViewFlags and setListeners must run before pages are created or changed,
 * or the lateinit fields throw.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.ui.SocialActions
import app.ui.activityFromView
import app.ui.bindToView

import feed.FeedItemListener

import flipboard.app.flipping.FlipEvents
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.ViewBindings
import flipboard.gui.section.CarouselPageAware
import flipboard.gui.section.PageViewTracker
import flipboard.gui.section.SectionItemViews
import flipboard.gui.section.item.StoryBoardView.StoryBoardCarouselItem
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import ads.OmSession

import util.MathUtils
import util.ViewUtils
import util.bindToView

import io.reactivex.rxjava3.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Acts as its own carousel adapter and page-change listener, so the carousel calls back into
 * createView and the onPage methods below.
 */
class StoryBoardView
    (context: Context) : FrameLayout(context), SectionItemViewWrapper, FeedItemListener, CarouselView.ViewAdapter<StoryBoardCarouselItem>, ViewPager.OnPageChangeListener {
    private val carouselView: CarouselView by ViewBindings.bindView(this, IdRes.carousel_view)
    private val panningBackgroundImageView: PanningImageView by ViewBindings.bindView(this, IdRes.panning_background)
    var feedItem: FeedItem? = null
    // Assigned only in bind; createView, onPageSelected and tracking index into it, so none of
    // them may run before bind.
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private var originSection: Section? = null
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: SectionItemViews.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    // page index given to the first page of an item
    private var startIndex = 0

    private lateinit var onHorizontalPageChange: () -> Unit

    // carousel positions covered by a multi-page item
    private var spanStart = -1
    // Both stay -1 when no item spans several pages; each multi-page item built overwrites them.
    private var spanEnd = -1
    // Stays -1 until the first onPageSelected, and while it is negative setActive skips all
    // page-level work.
    private var currentPage = -1
    // Reset on activation, incremented for each emitted ad identical to this item's flint ad, and
    // read once on deactivation.
    private var impressionCount = AtomicInteger(0)
    // Distinct items whose display metrics were tracked during the current active period; its size
    // is reported as the viewed count and it is cleared on deactivation.
    private var viewedItems: MutableList<FeedItem> = ArrayList()
    var sectionViewUsageTracker: PageViewTracker? = null
    // Exists only between activation and deactivation of the view.
    private var adSubscription: Disposable? = null
    private var omSession: OmSession? = null

    init {
        LayoutInflater.from(getContext()).inflate(LayoutRes.storyboard_view, this)
    }

    // Returns the carousel position of the first entry holding the group's page at adIndex, so the
    // ad is inserted just before it. For example, with pages A (span 2), B and C the entries are
    // A,A,B,C, and adIndex 2 gives 3. An out-of-range index, or a page missing from the entries,
    // yields the list size, so the ad goes last. It reads feedItem, which bind sets before
    // building.
    private fun countItemsBefore(adIndex: Int, carouselItems: List<StoryBoardCarouselItem>): Int {
        val predecessor = feedItem?.items?.getOrNull(adIndex) ?: return carouselItems.size
        return carouselItems.takeWhile { it.item != predecessor }.size
    }

    // Besides returning the entries, this replaces storyboardItem.items with the filtered pages
    // when the item carries no flint ad.
    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryBoardCarouselItem> {
        val carouselItems = ArrayList<StoryBoardCarouselItem>()

        // Storyboards that carry a flint ad keep all their pages unfiltered.
        if (storyboardItem.flintAd == null) {
            val pages = storyboardItem.items
                // Filter out of the list any pages that do not pass the feed item filter.
                ?.filter { !FlipboardManager.instance.feedItemFilter.isHidden(it, false) }
                ?: emptyList()

            // If no page passes the filter, keep the first page, or a status item when there is none.
            storyboardItem.items = pages.ifEmpty {
                listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))
            }
        }

        // parentGroup is later read by onCarouselPageShown to attribute page views to this
        // storyboard.
        storyboardItem.items?.forEach { item ->
            item.parentGroup = feedItem
            // With startIndex 0 and a span of 3, this adds entries with indices 0, 1 and 2.
            // spanStart becomes the position of the first entry and spanEnd the position of the
            // last.
            if (item.getMultiPageSpan() > 0) {
                // if page spans multiple pages, add and index an item for each.
                var span = item.getMultiPageSpan()
                var i = startIndex
                while (span > 0) {
                    if (i == startIndex) spanStart = carouselItems.size
                    spanEnd = carouselItems.size
                    carouselItems += StoryBoardCarouselItem(item, i)
                    span--
                    i++
                }
            } else {
                carouselItems += StoryBoardCarouselItem(item, startIndex)
            }
        }

        // show the ad as a separate page at the end (index -3), unless it has a valid index into the group.
        // ex. index 2 places it before the page of the group's item at index 2.
        storyboardItem.flintAd?.companion_ads?.forEach { ads: CompanionAds ->
            val data = ads.companion_ad
            // Companion ads with any other negative index, or with no ad data, are dropped.
            if (ads.index >= 0 || ads.index == -3) {
                if (data != null) {
                    val index = if (ads.index >= 0) countItemsBefore(ads.index, carouselItems) else carouselItems.size

                    // Ad entries carry no feed item, so onCarouselPageShown ignores them and only
                    // trackImpression sees their ad.
                    carouselItems.add(index, StoryBoardCarouselItem(data, startIndex))
                }
            }
        }

        return carouselItems
    }

    // Gives the fraction of a page width by which the background must shift. It is positive before
    // the span, negative after it and 0 inside. With spanStart 2, position 1.4 gives 0.6 and 0.5
    // clamps to 1. With spanEnd 4, position 4.3 gives -0.3. With no span (-1), position 0 already
    // gives -1, a full width off.
    private fun computeSpanOffset(absolutePosition: Float): Float {
        return when {
            absolutePosition < spanStart -> MathUtils.clamp(spanStart - absolutePosition, 0.0f, 1.0f)
            absolutePosition > spanEnd -> {
                MathUtils.clamp(spanEnd - absolutePosition, -1.0f, 0.0f)
            }
            else -> 0.0f
        }
    }

    /** Track a view of an ad */
    private fun trackDisplay(item: FeedItem) {
        // Items without display metrics are neither tracked nor counted; the contains check keeps
        // viewedItems free of repeats.
        item.metricValues?.display?.let { adMetrics ->
            AdTracker.trackDisplay(adMetrics, null, false, false)
            if (!viewedItems.contains(item))
                viewedItems.add(item)
        }
    }

    /** Track an impression to the ad server */
    private fun trackImpression(index: Int) {
        // Pages without an ad, ads without an impression value and ads already marked logged send
        // nothing.
        carouselItems[index].ad?.let { ad ->
            if (ad.impressionValue != null && !ad.impressionLogged) {
                AdTracker.trackEvent(ad.impressionValue, AdTracker.TrackingEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
            }
        }
    }

    private fun onCarouselPageShown(index: Int) {
        // Ad pages have no item and return here, so they get no page-view or display tracking.
        val item = carouselItems[index].item ?: return
        val pageIndex = carouselItems[index].index

        // track the page view if it is the first page of the item.
        if (pageIndex == startIndex) {
            item.parentGroup?.let { parent ->
                sectionViewUsageTracker?.trackItems(listOf(item), parent, section, "story_board")
            }

            // Albums report each inner item's display instead of their own.
            if (item.isAlbum()) {
                item.items?.forEach { innerItem ->
                    trackDisplay(innerItem)
                }
            } else {
                trackDisplay(item)
            }
        }
    }

    // Builds a fresh session only when the flint ad has verification scripts; otherwise omSession
    // keeps its previous value.
    fun setupVerification() {
        feedItem?.flintAd?.vendor_verification_scripts?.let { scripts ->
            omSession = OmSession.create(this, context, scripts)
        }
    }

    override fun setItemClickListener(index: Int, onClickListener: View.OnClickListener) {}

    override fun canScrollItem(offset: Int): Boolean {
        return false
    }

    // -1 marks that no active period has started; elapsedRealtime keeps durations independent of
    // wall-clock changes.
    private var viewStartTime: Long = -1

    // Page-level work needs a known current page, but the verification session is started or ended
    // on every call. Returns the flag it was given.
    override fun setActive(active: Boolean): Boolean {
        if (currentPage >= 0) {
            val currentPageView = carouselView.getPageView(currentPage)
            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                onCarouselPageShown(currentPage)
                if (currentPageView is OverlayItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (currentPageView is CarouselPageAware) {
                    currentPageView.setCarouselPageActive(true)
                }

                impressionCount.set(0)
                // Counts only emissions identical (===) to this storyboard's flint ad.
                adSubscription = AdTracker.observeAds().doOnNext { ad: Ad ->
                    if (ad === feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }.subscribe()
            } else if (feedItem != null) {
                // Duration is reported only when viewed metrics exist and an activation recorded a
                // start. For example, activated at 10,000 ms and deactivated at 13,500 ms reports
                // 3,500 ms; zero impressions are sent as null.
                if (feedItem?.metricValues?.viewed != null && viewStartTime > 0) {
                    val impressions = impressionCount.get()
                    AdTracker.trackPageView(feedItem?.metricValues?.viewed,
                            SystemClock.elapsedRealtime() - viewStartTime,
                            viewedItems.size,
                            if (impressions != 0) impressions else null, false)
                }
                viewStartTime = -1
                if (currentPageView is OverlayItemView) {
                    panningBackgroundImageView.stopPanning()
                }
                if (currentPageView is CarouselPageAware) {
                    currentPageView.setCarouselPageActive(false)
                }
                adSubscription?.dispose()
                adSubscription = null
                viewedItems.clear()
            }
        }
        if (active) {
            omSession?.start()
            omSession?.registerAdView()
        } else {
            omSession?.end()
            // The ended session is replaced so the next activation has one to start.
            setupVerification()
        }
        return active
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): StoryBoardView {
        return this
    }

    // feedItem must be set before buildCarouselItems, because countItemsBefore and the parentGroup
    // links read it. The adapter and listener are installed before setItems hands over the
    // entries.
    override fun bind(originSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.originSection = originSection
        this.section = section
        carouselView.viewAdapter = this
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)

        // Reads the first page after filtering, since buildCarouselItems may have replaced
        // item.items.
        val hintDisabled = item.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled ?: false
        if (carouselItems.size > 1 && !hintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bindItem(section, item)
        if (item.flintAd != null) {
            carouselView.showAdHint()
        }
        setupVerification()
    }

    // The view is not recyclable.
    override fun isRecyclable(): Boolean {
        return false
    }

    // There is a single view type, and createView always builds a new view without using the
    // recycled one.
    override fun getItemViewType(item: StoryBoardCarouselItem, position: Int): Int {
        return 0
    }

    // Both subscriptions are bound to this view's lifetime. A starting flip halts background
    // panning, and filter updates reload the pages so createView can swap hidden items for the
    // flagged placeholder.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val flipStarted = ViewUtils.observeOnMain(FlipEvents.events()
                .filter { it.message === FlipEvents.Message.FLIP_STARTED })
                .doOnNext { panningBackgroundImageView.stopPanning() }
        bindToView(flipStarted, this).subscribe()
        bindToView(FlipboardManager.instance.feedItemFilter.contentUpdates.observable, this)
                .subscribe { carouselView.reloadPages(true) }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    // Holds the previous pixel offset so panBy receives only the change. For example, 120 followed
    // by 150 pans by 30.
    private var lastScrollOffset = 0
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val offset = (positionOffsetPixels - lastScrollOffset)
        val absolutePosition = position + positionOffset
        val spanOffset = computeSpanOffset(absolutePosition)
        panningBackgroundImageView.stopPanning()
        // For a width of 1080 and a span offset of 0.6, the background moves 648 px to the right.
        panningBackgroundImageView.translationX = measuredWidth * spanOffset
        if (spanOffset == 0f) {
            // Inside the span, an offset of 0 means the pager has settled, so automatic panning
            // resumes; any other offset drags the background by hand.
            when (positionOffsetPixels) {
                0 -> panningBackgroundImageView.startPanning()
                else -> {
                    panningBackgroundImageView.stopPanning()
                    panningBackgroundImageView.panBy(offset)
                }
            }
        }

        lastScrollOffset = positionOffsetPixels
    }

    // The first selection only records the position, because there is no previous page to
    // deactivate.
    override fun onPageSelected(position: Int) {
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val oldPageView = carouselView.getPageView(currentPage)
            val newPageView = carouselView.getPageView(position)
            // Also true when both positions are pages of the same multi-page item, which is
            // treated as staying on one item.
            if (position == currentPage || carouselItems[currentPage].item === carouselItems[position].item) {
                if (position != currentPage) {
                    // If navigating between pages of the same multi-page item, handle activation of child pages.
                    if (oldPageView is OverlayItemView) {
                        oldPageView.setCarouselPageActive(false)
                    }
                    if (newPageView is OverlayItemView) {
                        newPageView.setCarouselPageActive(true)
                    }
                }
            }
            else {
                // Switching to a different item: activate its page and log the swipe.
                if (newPageView is CarouselPageAware) {
                    newPageView.setCarouselPageActive(true)
                }
                if (oldPageView is CarouselPageAware) {
                    oldPageView.setCarouselPageActive(false)
                }
                // The page view is tracked here only when the item changes; moving within one
                // item's pages does not count again.
                onCarouselPageShown(position)

                val swipeEvent = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                swipeEvent.set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                swipeEvent.set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                swipeEvent.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                swipeEvent.set(UsageEvent.CommonEventData.page_num, position)
                swipeEvent.submit()

                // Throws if setListeners has not run first.
                onHorizontalPageChange()
            }
            // Runs on every selection, including moves within the same item.
            trackImpression(position)
        }
        currentPage = position
    }

    fun setViewFlags(itemViewFlags: SectionItemViews.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    // Must be called before any page change and before createView runs, since both read these
    // lateinit fields.
    fun setListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /** A carousel page: a feed item or an ad, with the page index of the item. */
    class StoryBoardCarouselItem {
        /**
         * Page number within the item, starting from startIndex; ads and single-page items keep
         * startIndex.
         */
        var index = -1
            private set
        /**
         * Each constructor sets exactly one of item and ad, and leaves the other null.
         */
        val item: FeedItem?
        val ad: Ad?

        constructor(ad: Ad, index: Int) {
            this.item = null
            this.ad = ad
            this.index = index
        }

        constructor(item: FeedItem, index: Int) {
            this.item = item
            this.ad = null
            this.index = index
        }
    }

    // Picks the view for one entry. Hidden items get a flagged placeholder, multi-page items and
    // overlay-customised images get an OverlayItemView at their page index, other items get a
    // generic section item view, and entries without an item are ads.
    override fun createView(storyBoardCarouselItem: StoryBoardCarouselItem, position: Int, recycled: View?, parent: ViewGroup): View {
        val item = storyBoardCarouselItem.item
        val itemIndex = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad

        return when {
            item != null -> if (FlipboardManager.instance.feedItemFilter.isHidden(item, false)) {
                val flaggedItemViewHolder = FlaggedItemViewHolder(context, this, LayoutRes.flagged_item)
                val repostTitle = flaggedItemViewHolder.view.findViewById<View>(IdRes.flagged_item_text) as FLTextIntf
                repostTitle.setText(resources.getString(StringRes.item_hidden))
                flaggedItemViewHolder.view.also {
                    it.setOnClickListener(storyBoardClickListener)
                }
            } else when {
                item.isMultiPage() -> {
                    // The background image is set from the item's first page view.
                    if (itemIndex == 0) {
                        panningBackgroundImageView.setImage(item.image)
                    }
                    OverlayItemView(context).apply {
                        // place the overlay content below the carousel header
                        setContentBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                        pageIndex = itemIndex
                        bind(originSection, section, item)
                    }
                }
                item.isImage && ViewUtils.hasOverlayCustomizations(item.getOverlayCustomizations()) -> {
                    OverlayItemView(context).apply {
                        setContentBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                        pageIndex = itemIndex
                        bind(originSection, section, item)
                    }
                }
                else -> {
                    // The whole view opens the item on click, while the callback at index 0 opens
                    // the author section or, failing that, the topic section.
                    SectionItemViews.create(LayoutInflater.from(context), parent, section, null, item, false, storyBoardViewFlags, true, false, storyBoardClickListener, isStoryboardPage = false, usageTracker = sectionViewUsageTracker).also { storyBoardView: SectionItemViewWrapper ->
                        storyBoardView.bind(originSection, section, item)
                        storyBoardView.view.setOnClickListener(storyBoardClickListener)
                        storyBoardView.setItemClickListener(0) {
                            // pressed the author name or topic name inside of a storyboard in a carousel.
                            val link = item.authorSectionLink ?: item.topicSectionLink
                            SocialActions.openItem(this@StoryBoardView.activityFromView(), storyBoardView.view, section, item, "layout", link?.title)
                        }
                        // The result is ignored.
                        storyBoardView.canScrollItem(carouselView.headerHeight)
                    }.view
                }
            }

            else -> {
                // ads are bound with their ad data as well as their item.
                val adView = AdItemView(context, false)
                // Entries without an item always hold an ad by construction. The asset is chosen
                // for this view's size at the time the page is created.
                val adAsset = ad!!.getBestAssetToDisplay(width, height, false)

                adView.setAdData(section, AdTracker.AdItemData(ad, adAsset))
                adView.bind(originSection, section, ad?.item)
                adView.view
            }
        }
    }
}
