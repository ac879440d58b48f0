/*
 * Renders one page of a section feed as a custom ViewGroup. It places a fixed number of item views
 * in the fractional areas of a SectionPageTemplate, with an optional header toolbar and a content
 * view behind them. Callers add holders with addItemViewHolder until the template is full, then
 * call bindHeader for the toolbar and updateItemViews for data and padding. onMeasure picks a
 * narrow or wide area set and sizes the items, and onLayout places them with the same areas. As a
 * FlipPage it reports displayed items, beacons and ad impressions on activation, show and leave,
 * and while attached it follows user and section event buses.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import core.R
import debug.toDebugString
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlipPage
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.MagazineActions
import flipboard.gui.section.item.AdItemHost
import flipboard.gui.section.item.FlaggedItemViewHolder
import flipboard.gui.section.item.ImageItemViewHolder
import flipboard.gui.section.item.ItemViewHolder
import flipboard.gui.section.item.PageboxItemViewHolder
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicInteger
import ads.OmSession
import events.EditionChangedEvent
import feed.FeedItemListener
import quaravan.QuaraVanView
import ui.ViewPool
import ui.colorFilterOf
import ui.getColorFromAttr
import ui.getColorFromRes
import ui.observeOnMainThread
import ui.subscribeInBackground
import app.ui.ImpressionTracker
import app.ui.Logger
import app.ui.SocialActions
import util.activityFromView
import util.bindTo
import util.imageLoader
import util.logNonFatal
import util.openWebUrl
import util.topicTitle
import util.uniqueOnly

/**
 * The group supplies the template, the items and the ad and pagebox data. When usageTracker is
 * null, layout reporting is skipped. navFrom is forwarded to the header and the follow button.
 */
open class SectionPage(
        context: Context,
        private val group: Group,
        private val section: Section,
        private val parentSection: Section?,
        private val usageTracker: PageViewTracker?,
        private val navFrom: String
) : ViewGroup(context), FeedItemListener, FlipPage, ImpressionTracker.ImpressionListener {

    /**
     * template and items come from the group once, at construction. Holder i is always paired with
     * area i of the template and with items[i].
     */
    private val template: SectionPageTemplate = group.template
    private val items: List<FeedItem> = group.items
    /**
     * Order matters: position i selects both the template area and the item. Entries are swapped
     * in place, never reordered, when items are hidden or unhidden.
     */
    private val itemViewHolders = ArrayList<AdItemHost>()
    /**
     * Maps each original holder that was taken off the page to the flagged placeholder now in its
     * slot, so unhideItemsFromSource can put the original back.
     */
    private val hiddenViewHolders = HashMap<AdItemHost, FlaggedItemViewHolder>()
    /**
     * Cleared as soon as any explicit background is set. bindHeader applies the header_background
     * drawable only while this is still true.
     */
    private var defaultBackground = true
    private var layouts: Logger = Logger.create("layouts")
    private val paint: Paint? = null
    private val mgr: FlipboardManager = FlipboardManager.instance
    private val swipeController = ImpressionTracker(this)
    /**
     * Atomic because it is incremented from the ad event stream and read in onPageLeave. It is
     * reset to 0 each time the page is shown.
     */
    private val impressionCount = AtomicInteger(0)
    private val contentView: SectionContentView
    private var headerView: SectionHeaderView? = null
    private var scrubber: SectionScrubber? = null
    /**
     * Replaced by bindOpenMeasurement. It is started in onPageShown and ended in onPageLeave.
     */
    private var openMeasurementSession: OmSession? = null
    /**
     * Holds the ad event subscription for one showing of the page. It is disposed and cleared in
     * onPageLeave.
     */
    private var pendingSubscription: Disposable? = null
    /**
     * Filled in setActive(true) when usesItemsOnPage() is true, with list items expanded into the
     * items they refer to.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Recomputed on every onMeasure as width < items height. It selects which area set the
     * template returns for measuring, layout and debug drawing.
     */
    private var narrowLayout = false
    private var followable = false
    private var magazineHeader = false
    private var profileHeader = false
    private var personalizedHeader = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    private var headerInverted = false
    private var headerReady = false
    private var fullBleed = false
    private var fullMargin = false
    private var alwaysHideSeparator = false
    private var titleHidden = false
    private var firstItemIsSectionCover = false

    /**
     * Handles the share and edit-magazine entries and returns true to mark them consumed. Any
     * other id returns false, so the toolbar's other listeners can still handle it.
     */
    private val menuListener = Toolbar.OnMenuItemClickListener { menuItem ->
        if (menuItem.itemId == R.id.menu_send_section) {
            // The share origin label depends on firstItemIsSectionCover, which bindHeader sets
            // before this listener is attached.
            SocialActions.shareSection(activityFromView(), section, if (firstItemIsSectionCover) "magazine_header" else "layout_nav_bar")
            true
        } else if (menuItem.itemId == R.id.menu_edit_magazine) {
            // Looks up the user's own magazine with this section's remote id. If none matches, the
            // click is still consumed but no menu appears.
            val magazine = FlipboardManager.instance.user.magazines.firstOrNull { m -> m.remoteid == section.remoteId }
            magazine?.let {
                MagazineActions.showSectionMenu(activityFromView(), section, it, UsageEvent.MethodEventData.overflow_menu, "section_item")
            }
            true
        } else {
            false
        }
    }

    /**
     * The content view goes in first at child index 0 and the header, if any, at index 1. Item
     * views are appended later by addItemViewHolder.
     */
    init {
        // Clears the ViewGroup's default will-not-draw flag so the page's own drawing runs.
        setWillNotDraw(false)

        contentView = SectionContentView(context)
        addView(contentView)
        if (!group.hideHeader) {
            val header = inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
        // Without this flag, getChildDrawingOrder would be ignored and children would draw in
        // plain index order.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Swaps every holder whose item equals the given item for a flagged placeholder showing the
     * message. The placeholder takes the same list position and the same child index, so it gets
     * the same template area and drawing slot.
     */
    private fun showItemMessage(item: FeedItem, messageRes: Int) {
        for (i in 0 until itemViewHolders.size) {
            val itemViewHolder = itemViewHolders[i]
            val feedItem = itemViewHolder.item
            if (feedItem != null && feedItem == item) {
                val flaggedItemViewHolder = FlaggedItemViewHolder(context, this, R.layout.flagged_item)
                val messageTextView = flaggedItemViewHolder.view.findViewById<View>(R.id.flagged_item_text) as FLTextIntf
                messageTextView.setText(resources.getString(messageRes))
                // Removing and then inserting at i leaves the list size unchanged, so the loop
                // indices stay valid.
                itemViewHolders.remove(itemViewHolder)
                itemViewHolders.add(i, flaggedItemViewHolder)
                val index = indexOfChild(itemViewHolder.view)
                removeView(itemViewHolder.view)
                addView(flaggedItemViewHolder.view, index)
                // The original holder is remembered so unhideItemsFromSource can restore it later.
                hiddenViewHolders[itemViewHolder] = flaggedItemViewHolder
            }
        }
    }

    /**
     * Sponsored storyboard items are reported as the item they refer to, or as themselves when
     * refersTo is null. Only pairs whose holder is an ItemViewHolder are counted as displayed
     * items. Nothing happens without a usageTracker.
     */
    private fun reportLayoutItems(itemsToReport: List<Pair<AdItemHost, FeedItem>>) {
        usageTracker?.updateVisibleItems(itemsToReport.map { it.second.let { item -> if (item.isSponsoredStoryboard) item.refersTo ?: item else item } }, section, "layout")
        usageTracker?.trackDisplayedItems(itemsToReport.filter { it.first is ItemViewHolder }.map { it.second })
    }

    // Useful for debugging
    protected open fun drawScoreDebug(canvas: Canvas, textPaint: Paint) {
        // Each holder is paired with its area and items[itemIndex]. The loop stops at whichever of
        // areas or holders runs out first. The score text is drawn 50px in from the holder's left
        // edge, at its vertical middle.
        if (itemViewHolders.isEmpty()) {
            return
        }
        var itemIndex = 0

        val availableWidth = canvas.width
        // The bottom bar height is excluded so the scores are computed against the height actually
        // available to items.
        val availableHeight = canvas.height - resources.getDimensionPixelSize(R.dimen.page_bottom_bar_height)

        val areas = template.getAreas(narrowLayout)
        while (itemIndex < areas.size && itemIndex < itemViewHolders.size) {
            val area = areas[itemIndex]
            val vh = itemViewHolders[itemIndex]

            val whyBuffer = StringBuilder()
            val score = Group.computeScore(availableWidth, availableHeight, area, section, items[itemIndex], narrowLayout, whyBuffer)
            canvas.drawText("Score: " + score + " why: " + whyBuffer, vh.view.x + 50, vh.view.y + vh.view.height / 2, textPaint)
            itemIndex++
        }
    }

    /**
     * Gives each holder an exact size equal to its area's fractions of width and height, clipped
     * to the page edges. For example, with width 1000 and an area at x 0.5 and width 0.6, maxWidth
     * becomes 600 and is then clipped to 1000 - 500 = 500.
     */
    private fun measureItems(width: Int, height: Int, viewHolders: List<AdItemHost>, averageImageWidth: Int) {
        // A zero average marks the first pass, which measures every holder. A non-zero value marks
        // the second pass, which remeasures only the image-right holders with a shared image
        // width.
        val forCommonImageSize = averageImageWidth != 0

        for (i in viewHolders.indices) {
            val vh = viewHolders[i]
            val area = template.getAreas(narrowLayout)[i]
            val item = items[i]
            val view = vh.view

            // Only do if this is common size
            if (forCommonImageSize && !canShowImageRight(item, area, view)) {
                continue
            }

            var maxWidth: Int
            var maxHeight: Int
            var height2 = height

            maxWidth = (width * area.getWidth(narrowLayout)).toInt()
            maxHeight = (height * area.getHeight(narrowLayout)).toInt()
            // A full-bleed item in the top row extends under the header. For example, with height
            // 800, a header of 100 and an area of height 0.5 at y 0, maxHeight becomes 500 and the
            // bottom bound height2 becomes 900.
            if (fullBleed && area.getY(narrowLayout) == 0.0f) {
                headerView?.let { hv ->
                    if (hv.visibility != View.GONE) {
                        maxHeight += hv.measuredHeight
                        height2 = hv.measuredHeight + height
                    }
                }
                vh.setHeaderOffset(headerView?.measuredHeight ?: 0)
            }

            val x = (width * area.getX(narrowLayout)).toInt()
            val y = (height * area.getY(narrowLayout)).toInt()

            maxWidth = Math.min(width - x, maxWidth)// Don't leave the top of the screen
            maxHeight = Math.min(height2 - y, maxHeight)// Don't leave the bottom of the screen

            // Flagged placeholders may switch their message to a smaller text size when the slot
            // is too short.
            if (vh is FlaggedItemViewHolder) {
                val messageView = vh.view.findViewById<View>(R.id.flagged_item_text)
                messageView?.let { fitTextSize(it as TextView, maxHeight) }
            }

            if (forCommonImageSize) {
                // This line is reached only in the second pass, for items that canShowImageRight
                // accepted.
                val ivh = vh as ImageItemViewHolder
                ivh.commonImageWidth = averageImageWidth
            }

            // EXACTLY specs make each child fill its computed slot instead of choosing its own
            // size.
            view.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Shrinks only the "item hidden" message, and only when two lines will not fit in the height
     * left after the vertical margins. For example, with a line height of 40 and maxHeight 100,
     * margins of 10 + 10 leave 80, which is not below 80, so the size stays. Margins of 15 + 15
     * leave 70, so the small size is applied.
     */
    private fun fitTextSize(view: TextView, maxHeight: Int) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        val marginedHeight = maxHeight - params.topMargin - params.bottomMargin
        val lineHeight = activityFromView().resources.getDimensionPixelSize(R.dimen.flagged_item_line_height)
        if (view.text == resources.getText(R.string.item_hidden) && lineHeight * 2 > marginedHeight) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activityFromView().resources.getDimensionPixelSize(R.dimen.flagged_item_small_text_size).toFloat())
        }
    }

    /**
     * True only for an image-right image view in a full-width area, on a page with more than one
     * item, in a section that is not numbered.
     */
    private fun canShowImageRight(item: FeedItem?, area: SectionPageTemplate.Area, subView: View): Boolean {
        return item != null && subView is ImageItemViewHolder && area.width == 1.0f && items.size > 1
                && !section.meta.numbered && subView.layout == ImageItemViewHolder.LayoutType.IMAGE_RIGHT
    }

    /**
     * Sends nothing unless the group has a pagebox with hints. number_items counts the pagebox
     * items after uniqueOnly and is left out when the item list is null.
     */
    private fun submitPageboxUsage() {
        group.pagebox?.let {
            it.pageboxHints?.let { hints ->
                UsageEvent.create(UsageEvent.EventAction.pagebox_display,
                        UsageEvent.EventCategory.section)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.display_style, hints.type)
                        .set(UsageEvent.CommonEventData.page_num, hints.pageIndex)
                        .set(UsageEvent.CommonEventData.type, it.usageType)
                        .let { event ->
                            it.items?.let { items ->
                                event.set(UsageEvent.CommonEventData.number_items, items.uniqueOnly().size)
                            }
                            // Returning the same event keeps the chain going, so submit runs
                            // whether or not number_items was set.
                            event
                        }
                        .submit()
            }
        }
    }

    /**
     * Reverses showItemMessage for hidden holders whose item comes from the given source domain.
     * The keys are first copied into a new list, so removing them from the map does not disturb
     * the loop.
     */
    private fun unhideItemsFromSource(sourceDomain: String) {
        val itemsToUnhide = hiddenViewHolders.keys
                .filter { it.item.sourceDomain == sourceDomain }
        itemsToUnhide.forEach { hiddenViewHolder ->
            val spotter = hiddenViewHolders.remove(hiddenViewHolder)
            spotter?.let {
                // The original is inserted at the placeholder's index, which pushes the
                // placeholder down by one. Removing the placeholder then leaves the original in
                // exactly its old slot.
                val spotterIndex = itemViewHolders.indexOf(spotter)
                itemViewHolders.add(spotterIndex, hiddenViewHolder)
                itemViewHolders.remove(spotter)
                val index = indexOfChild(spotter.view)
                removeView(spotter.view)
                addView(hiddenViewHolder.view, index)
            }
        }
    }

    /**
     * Shows the follow button when the page is followable and the user is anonymous, or the
     * section is not a topic, or the topic is not yet followed. Otherwise it hides the follow
     * button and decides whether to show the personalize button. The user's stored copy of the
     * section is preferred over this page's instance.
     */
    private fun updateFollowButton(toolbar: FLToolbar?, section: Section) {
        if (followable && (mgr.user.isAnonymous || !section.isTopic || !section.isFollowed)) {
            toolbar?.let {
                it.setFollowSection(mgr.user.findSection(section.remoteId) ?: section, navFrom)
                it.hidePersonalizeButton()
                it.setMenuItemVisible(R.id.menu_personalize, false)
            }
        } else {
            toolbar?.setFollowButtonVisibility(View.GONE)
            val sectionInfo = mgr.user.findSection(section.remoteId) ?: section
            // Topics and sections that can be personalized but are not yet get the personalize
            // button. Only topics also show the personalize menu entry.
            if (sectionInfo.isTopic || (sectionInfo.canPersonalize() && !sectionInfo.isPersonalized())) {
                toolbar?.setupPersonalizeButton(sectionInfo)
                toolbar?.setMenuItemVisible(R.id.menu_personalize, sectionInfo.isTopic)
            } else {
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(R.id.menu_personalize, false)
            }
        }
    }

    /**
     * Computed on each read, so handleMetaEvent picks up changes after a section save.
     */
    private val reportUserVisibility: Boolean
        get() = section.isProfile && section.findProfileUser() != null

    /**
     * Rebinds the existing holders to the current items by position, without creating views. Items
     * beyond the holder count are only logged. Padding is then applied again and a fresh
     * measurement session is bound.
     */
    fun updateItemViews() {
        val numOnPage = items.size
        val numItemViews = itemViewHolders.size

        // Swap the contents of the existing itemViewHolders with the new items and reload
        for (pos in 0 until numOnPage) {
            val item = items[pos]
            if (pos < numItemViews) {
                val holder = itemViewHolders[pos]
                holder.bind(parentSection, section, item)
                (holder as? PageboxItemViewHolder)?.setPagebox(group.pagebox)
            } else {
                logNonFatal(
                        IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        "${items.toDebugString()}\n\nnumber of items = $numOnPage" +
                                "\nnumber of itemViewHolders = $numItemViews"
                )
            }
        }
        // Media pages use media_item_space on all sides. Other pages use item_space, with
        // item_space_extended on the outer edges.
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.media_item_space), resources.getDimensionPixelSize(R.dimen.media_item_space))
        } else {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.item_space), resources.getDimensionPixelSize(R.dimen.item_space_extended))
        }
        bindOpenMeasurement()
    }

    /**
     * Don't add spaces around image items with edges of full-bleed screen.
     */
    fun applyItemPadding(space: Int, spaceExtended: Int) {
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val size = itemViewHolders.size
        val currentItems = items
        if (FlipboardManager.instance.isTablet()) {
            if (currentItems.size > 1) {
                for (i in 0 until size) {
                    val item = currentItems[0]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(isPortrait)[i]
                        val view = itemViewHolders[i].view
                        var paddingLeft = view.paddingLeft
                        val paddingTop = view.paddingTop
                        var paddingRight = view.paddingRight
                        val paddingBottom = view.paddingBottom
                        val extraPadding = resources.getDimensionPixelSize(R.dimen.item_space_large)
                        if (area.getX(isPortrait) > 0.0f) {
                            paddingLeft = extraPadding
                        }
                        // A right edge within 1% of the page edge counts as touching it, so
                        // rounded fractions still count as the edge.
                        if (area.getX(isPortrait) + area.getWidth(isPortrait) < 0.99) {
                            paddingRight = extraPadding
                        }
                        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                    }
                }
            }
        } else {
            for (i in 0 until size) {
                val view = itemViewHolders[i].view
                val area = template.getAreas(isPortrait)[i]
                val item = currentItems[i]
                if (FlipboardManager.instance.isTablet() && (item.type == null || item.isImage)) {
                    view.setPadding(0, 0, 0, 0)
                } else {
                    // Full-bleed areas keep their padding, except image or untyped items, which
                    // get none. The continue skips the spacing rules below.
                    if (area.fullBleedLandscape || area.fullBleedPortrait) {
                        if (item.type == null || item.isImage) {
                            view.setPadding(0, 0, 0, 0)
                        }
                        continue
                    }
                    if ((item.isVideo && FlipboardManager.instance.isTablet()) || item.isSection || item.isAudio()) {
                        view.setPadding(0, 0, 0, 0)
                    } else {
                        // Outer edges get the extended space. For example, an area at x 0 with
                        // width 0.5 gets spaceExtended on the left and space on the right.
                        val pL = if (area.getX(isPortrait) == 0.0f) spaceExtended else space
                        val pT = space
                        val pR = if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1.0f) spaceExtended else space
                        val pB = space
                        view.setPadding(pL, pT, pR, pB)
                    }
                }
            }
            // On a full-bleed page, the first item loses all padding unless it is untyped or a
            // post.
            if (fullBleed) {
                if (currentItems.isNotEmpty() ) {
                    val item = currentItems[0]
                    if(item.type != null && !item.isPost()) {
                        val view = itemViewHolders[0].view
                        view.setPadding(0, 0, 0, 0)
                    }
                }
            }
            // fullMargin keeps only the first holder's top padding and clears its left, right and
            // bottom.
            if (fullMargin) {
                val view = itemViewHolders[0].view
                view.setPadding(0, view.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Subclasses returning false skip the item flattening, layout reporting and display beacons in
     * setActive.
     */
    open fun usesItemsOnPage(): Boolean {
        return true
    }

    /**
     * Replaces the session only when the group carries verification data. Otherwise the previous
     * session reference is kept.
     */
    fun bindOpenMeasurement() {
        group.openMeasurementVerification?.let {
            openMeasurementSession = OmSession.create(this, context, it)
        }
    }

    /**
     * The parent must be a FlippingContainer, because its page index positions the scrubber
     * indicator that is drawn over the page.
     */
    override fun drawPage(canvas: Canvas, clipHeight: Int) {
        draw(canvas)
        val flippingContainer = parent as FlippingContainer
        scrubber?.drawIndicator(canvas, flippingContainer.pageIndex)
    }

    /**
     * The score overlay is drawn after the children, so it sits on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (paint != null && layouts.isEnabled()) {
            drawScoreDebug(canvas, paint)
        }
    }

    override fun setCurrentPage(currentPage: Int) {}

    override fun setNextViewIndex(nextIndex: Int) {}

    /**
     * Notifies the impression tracker of every change. On activation, it rebuilds itemsOnPage,
     * reports it and fires display beacons, and it sends pagebox usage when the group uses a
     * pagebox. It returns the given flag unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        swipeController.onActiveChanged(active)
        if (active && usesItemsOnPage()) {
            itemsOnPage = ArrayList(items.size)
            // unbundle list items
            items.forEach {
                // Items of type "list" are replaced by the items they refer to. A list with no
                // referring items adds nothing.
                if (it.isType("list")) {
                    it.referredByItems?.let { items -> itemsOnPage.addAll(items) }
                } else {
                    itemsOnPage.add(it)
                }
            }
            // zip pairs holder i with itemsOnPage[i] and stops at the shorter list. The report is
            // made on a background scheduler.
            subscribeInBackground(Observable.just(itemViewHolders.zip(itemsOnPage)))
                    .doOnNext { onItemsZipped(it) }
                    .subscribe(EditionChangedEvent())
            // Display beacons of the items on this page
            val beaconsOnThisPage = itemsOnPage.mapNotNull { it.metricValues?.display ?: it.refersTo?.metricValues?.display }

            beaconsOnThisPage.forEach {
                // Notify AdTracker to request Display pixels on this page
                AdTracker.trackDisplay(it, null, false, false)
            }
        }
        if (active && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return active
    }

    /**
     * Starts a new impression window: the counter is reset and ad events are counted until
     * onPageLeave disposes the subscription.
     */
    override fun onPageShown() {
        impressionCount.set(0)
        // Start counting impressions
        pendingSubscription = AdTracker.observeAds().doOnNext {
            onAdEvent(it)
        }.subscribe()

        val context = this
        // A franchise ad that carries a DFP native custom template ad has its impression reported
        // at once, on every showing.
        group.franchiseMeta?.item?.flintAd?.let { ad ->
            // Report the impression for DFP ads
            if (ad.item.dfpNativeCustomTemplateAd != null) {
                AdTracker.trackEvent(ad.impressionValue, AdTracker.TrackingEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, context)
            }
        }

        // The session bound earlier is started and records an impression each time the page is
        // shown.
        openMeasurementSession?.apply { start(); impressionOccurred() }
    }

    /**
     * Reports the franchise ad's page view with the time spent, the number of items on the page
     * and the counted impressions, except on ad pages. It then tears down the per-showing state
     * and binds a fresh session for the next showing.
     */
    override fun onPageLeave(pageTimeMs: Long) {
        // Report the page view of the franchise ad unless the page itself is an ad
        if (group.pageType != Group.PageType.AD) {
            group.franchiseMeta?.item?.flintAd?.metric_values?.viewed?.let { viewed ->
            AdTracker.trackPageView(viewed,
                pageTimeMs,
                itemsOnPage.size,
                impressionCount.get(),
                false)}
        }

        // Stop counting impressions
        pendingSubscription?.dispose()
        pendingSubscription = null

        openMeasurementSession?.apply { end() }
        // Destroys the DFP ad object after each leave.
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()

        bindOpenMeasurement()
    }

    /**
     * Draws the header last, so it is on top, and the content view just below it, or last when
     * there is no header. Every other child draws one slot earlier. Once addItemViewHolder has
     * moved the header to the end, the children run content (0), items (1..n), header (n+1), and
     * this maps them to n, 0..n-1 and n+1.
     */
    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        val childAt = getChildAt(index)
        return when (childAt) {
            is SectionHeaderView -> childCount - 1
            is SectionContentView -> if (group.hideHeader) childCount - 1 else childCount - 2
            else -> index - 1
        }
    }

    override fun getView(): SectionPage = this

    override fun getCurrentPage(): Int = 0

    override fun getPageCount(): Int = 0

    /**
     * Every subscription is bound to this view, so it lasts only while the page is attached.
     * Section requests, fetch-end events and section saves are handled on the main thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val userManager = FlipboardManager.instance.user
        userManager.itemMessageBus.events().bindTo(this).subscribe { handleFeedEvent(it) }
        userManager.muteEventBus.events().bindTo(this).subscribe { handleMuteEvent(it) }
        observeOnMainThread(User2.eventBus.events().filter { it is SectionRequest }.map { it as SectionRequest }.bindTo(this))
                .doOnNext { handleSectionChanged(it) }
                .subscribe(EditionChangedEvent())
        observeOnMainThread(section.itemEventBus.events().bindTo(this).filter { isFetchEnded(it) })
                .subscribe { handleItemEvent(it) }
        observeOnMainThread(Section.sectionEventsBus.events().bindTo(this).filter { isMetaModified(it) })
                .subscribe { handleMetaEvent(it) }
    }

    /**
     * The scrubber's height comes off the bottom and the header's height off the top. Items sit at
     * their area fractions of what remains, shifted down by the header. For example, height 1000,
     * scrubber 50 and header 100 leave 850, so an area at y 0.5 starts at 425 + 100 = 525.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top
        scrubber?.let { height -= it.measuredChildHeight }
        val header = headerView
        val headerHeight = if (header != null && header.visibility != View.GONE) header.measuredHeight else 0
        val itemsHeight = height - headerHeight
        for (i in 0 until itemViewHolders.size) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(narrowLayout)[i]
            val x = (area.getX(narrowLayout) * width).toInt()
            // Full-bleed items at the top are laid out under the header
            val y = if (fullBleed && area.getY(narrowLayout) == 0.0f) {
                0
            } else {
                (area.getY(narrowLayout) * itemsHeight).toInt() + headerHeight
            }
            view.layout(x, y, view.measuredWidth + x, view.measuredHeight + y)
        }
        val headerAfter = headerView
        if (headerAfter != null && headerAfter.visibility != View.GONE) {
            headerAfter.layout(0, 0, width, headerAfter.measuredHeight)
        }
        // The content view is laid out at its measured size, which onMeasure set to the full page
        // height.
        contentView.layout(0, 0, contentView.measuredWidth, contentView.measuredHeight)
    }

    /**
     * The scrubber is measured only while its measured height is still 0. The header gets the full
     * width and an unbounded height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var availableHeight = height
        scrubber?.let {
            if (it.measuredHeight == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            availableHeight = height - it.measuredChildHeight
        }
        val header = headerView
        val headerHeight = if (header != null && header.visibility != View.GONE) {
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
            header.measuredHeight
        } else {
            0
        }
        val itemsHeight = availableHeight - headerHeight
        // A page taller than it is wide uses the narrow area set. For example, width 800 and items
        // height 1100 make it narrow.
        narrowLayout = width < itemsHeight
        measureItems(width, itemsHeight, itemViewHolders, 0)

        // Give image-right items a common image width
        var imageItemCount = 0
        var totalImageWidth = 0
        for (i in 0 until itemViewHolders.size) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(narrowLayout)[i]
            if (canShowImageRight(items[i], area, view)) {
                totalImageWidth += (view as ImageItemViewHolder).commonImageWidth
                imageItemCount++
            }
        }
        if (imageItemCount > 1) {
            measureItems(width, itemsHeight, itemViewHolders, totalImageWidth / imageItemCount)
        }
        contentView.setSubViewsOrientation(narrowLayout)
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    /**
     * HideMatchingItems checks every item in the group against the section's hidden rules and
     * flags each match.
     */
    private fun handleFeedEvent(event: User2.HideEvent) {
        when (event) {
            is User2.HideItem -> showItemMessage(event.item, event.messageRes)
            is User2.HideMatchingItems -> group.items.filter { section.isItemHidden(it) }.forEach {
                showItemMessage(it, event.messageRes)
            }
        }
    }

    /**
     * Only an unmuted source brings items back. Events without a source domain are ignored.
     */
    private fun handleMuteEvent(event: User2.MuteEvent) {
        if (event.type() == User2.MuteEventType.UNMUTED_SOURCE) {
            event.item.sourceDomain?.let { unhideItemsFromSource(it) }
        }
    }

    /**
     * Requests for other sections are ignored. A matching one refreshes the follow and personalize
     * buttons.
     */
    private fun handleSectionChanged(request: SectionRequest) {
        if (section.remoteId == request.section.remoteId) {
            updateFollowButton(headerView?.toolbar, section)
        }
    }

    private fun isFetchEnded(e: Section.SectionItemEvent) = e is Section.ItemsEvent.End

    /**
     * After a fetch ends, the header title is updated if it is visible and stale, and the follow
     * state is refreshed.
     */
    private fun handleItemEvent(e: Section.SectionItemEvent) {
        headerView?.toolbar?.titleView?.findViewById<TextView>(R.id.header_title)?.apply {
            if (visibility == View.VISIBLE && text != section.title) {
                text = section.title
            }
        }
        updateFollowButton(headerView?.toolbar, section)
    }

    /**
     * Only save events for this page's section pass.
     */
    private fun isMetaModified(d: Section.SectionEvent) =
            d.section == section && d is Section.SectionEvent.Saved

    private fun handleMetaEvent(d: Section.SectionEvent) {
        headerView?.toolbar?.setMenuItemVisible(R.id.menu_report_user, reportUserVisibility)
    }

    /**
     * Reports the items shown on this page together with their view holders.
     */
    private fun onItemsZipped(itemsToReport: List<Pair<AdItemHost, FeedItem>>) {
        reportLayoutItems(itemsToReport)
    }

    /**
     * Compares by identity, so only the first item's own ad instance counts toward impressions.
     */
    private fun onAdEvent(ad: Ad) {
        if (ad === group.items.firstOrNull()?.flintAd) {
            impressionCount.incrementAndGet()
        }
    }

    /**
     * bindHeader keys each web link's URL by the hash of its menu title, so this finds the link by
     * the clicked item's title hash. The context must be an Activity.
     */
    private fun onWebMenuItem(webItems: androidx.collection.ArrayMap<Int, String>, item: MenuItem): Boolean {
        val title = item.title
        if (title != null && webItems.containsKey(title.hashCode())) {
            openWebUrl(context as Activity, webItems[title.hashCode()], false)
            return true
        }
        return false
    }

    /**
     * Like the other header-mode setters, this hides the title and marks the header as ready, so
     * bindHeader will not invert it for full bleed. It also turns off fullBleed and resets the
     * page background.
     */
    fun setPersonalizedHeader() {
        hideTitle()
        headerReady = true
        personalizedHeader = true
        alwaysHideSeparator = true
        fullBleed = false
        setHeaderInverted(false)
    }

    /**
     * Also marks the background as no longer default. Inverted uses the inverted color resource,
     * otherwise the theme's page background.
     */
    fun setHeaderInverted(headerInverted: Boolean): Boolean {
        this.headerInverted = headerInverted
        defaultBackground = false

        val c = context
        val mappedColor = if ((headerInverted)) getColorFromRes(c, R.color.inverted_background) else getColorFromAttr(c,
                R.attr.page_background)
        setBackgroundColor(mappedColor)
        return headerInverted
    }

    fun setFullBleed(v: Boolean) {
        fullBleed = v
    }

    fun getFullBleed(): Boolean {
        return fullBleed
    }

    fun setFullMargin(w: Boolean) {
        fullMargin = w
    }

    fun getFullMargin(): Boolean {
        return fullMargin
    }

    fun getAlwaysHideSeperator(): Boolean {
        return alwaysHideSeparator
    }

    fun setAlwaysHideSeperator(z: Boolean) {
        alwaysHideSeparator = z
    }

    /**
     * The toolbar may not exist yet. bindHeader applies titleHidden again when it binds the title
     * view.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar
                ?.titleView
                ?.visibility = View.GONE

        alwaysHideSeparator = true
    }

    /**
     * Marks the header as inverted, so bindHeader chooses the inverted toolbar layout and colors.
     */
    fun setHeaderBackground(color: Int) {
        headerInverted = true
        defaultBackground = false

        setBackgroundColor(color)
    }

    fun getGroup(): Group {
        return group
    }

    fun getHeaderView(): SectionHeaderView? {
        return headerView
    }

    fun getItems(): List<FeedItem> = items

    fun getLayouts(): Logger {
        return layouts
    }

    fun getMgr(): FlipboardManager {
        return mgr
    }

    fun getScrubber(): SectionScrubber? {
        return scrubber
    }

    fun getSection(): Section {
        return section
    }

    fun getTemplate(): SectionPageTemplate {
        return template
    }

    fun setAudioPage(s: Boolean) {
        audioPage = s
    }

    fun setHeaderView(headerView: SectionHeaderView?) {
        this.headerView = headerView
    }

    fun setImagePage(v: Boolean) {
        imagePage = v
    }

    fun setLayouts(z: Logger) {
        layouts = z
    }

    fun setScrubber(scrubber: SectionScrubber?) {
        this.scrubber = scrubber
    }

    fun setSectionTilePage(t: Boolean) {
        sectionTilePage = t
    }

    fun setVideoPage(v: Boolean) {
        videoPage = v
    }

    /**
     * Holders beyond the template's count are dropped with a warning. fullBleed and
     * sectionTilePage must be set before the last holder is added, because filling the last slot
     * hands the holders to the content view, or hides it on tile pages.
     */
    fun addItemViewHolder(holder: AdItemHost) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (Logger.defaultLogger.isEnabled()) {
                Log.w(Logger.tag(), "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }
        itemViewHolders.add(holder)
        addView(holder.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                contentView.setItems(template, items, itemViewHolders, fullBleed)
            } else {
                contentView.visibility = View.GONE
            }
            // Moving the header to the end of the child list is what getChildDrawingOrder relies
            // on.
            headerView?.let { bringChildToFront(it) }
        }
    }

    fun setMagazineHeader() {
        hideTitle()
        headerReady = true
        magazineHeader = true
        fullBleed = false
        setHeaderInverted(false)
    }

    fun setProfileHeader() {
        hideTitle()
        headerReady = true
        profileHeader = true
        alwaysHideSeparator = true
        fullBleed = false
        setHeaderInverted(false)
    }

    /**
     * Does nothing when no header was inflated. It picks a header style from the mode flags. Only
     * the profile, personalized and franchise headers, and the default header outside topic
     * subsections, get a toolbar (h2), which is reused from the view pool or inflated.
     */
    fun bindHeader(
            mastheadClickListener: OnClickListener,
            overflowMenuListener: Toolbar.OnMenuItemClickListener?,
            onUpClickListener: OnClickListener,
            useFlipboardTitle: Boolean,
            followButtonEnabled: Boolean,
            sectionSettingsButtonResultListener: ViewPool?,
            sectionLinks: List<ValidSectionLink>?,
            savedStateForQuaraVanView: QuaraVanView.SavedState?,
            onProfileButtonClicked: ((ValidSectionLink) -> Unit)?
    ) {
        var inverted: Boolean
        val h = headerView ?: return// set when inflating
        var hideDivider: Boolean
        // This reads as alwaysHideSeparator || (!fullBleed && imagePage).
        hideDivider = alwaysHideSeparator || !fullBleed && imagePage
        inverted = headerInverted
        // A full-bleed page without a header mode gets an inverted header.
        inverted = inverted || fullBleed && !headerReady
        val h2: Boolean
        if (magazineHeader) {
            h.bindMagazineHeader(section, parentSection, navFrom, sectionLinks,
                    savedStateForQuaraVanView, onProfileButtonClicked)
            h2 = false
        } else if (profileHeader) {
            h.bindProfileHeader(section)
            h2 = true
        } else if (personalizedHeader) {
            h.bindPersonalizedHeader(section)
            inverted = true // personal headers should always be inverted
            h2 = true
        } else {
            // A franchise title takes priority over the default header and forces a non-inverted
            // header with no divider.
            if (!group.franchiseMeta?.title.isNullOrBlank()) {
                h.bindFranchiseHeader(section, group.franchiseMeta)
                inverted = false
                hideDivider = true
                h2 = true
            } else {
                var titleString: CharSequence?

                // Inverted default header gets the header background
                if (inverted && !headerReady && defaultBackground) {
                    h.setBackgroundResource(R.drawable.header_background)
                }
                if (sectionLinks != null) {
                    val parentSection = parentSection
                    // Under a topic parent, the title is the parent's title, followed by the
                    // subsection's title on a new line when they differ. For example:
                    // "Parent:\nChild".
                    if (parentSection != null && parentSection.isTopic) {
                        titleString = parentSection.title
                        val currentSectionTitle = sectionLinks.firstOrNull { it.remoteId == section.remoteId }?.title
                        if (currentSectionTitle != null && currentSectionTitle != parentSection.title) {// prefix the title with the parent section title
                            titleString = "$titleString:\n$currentSectionTitle"
                        }
                        if (parentSection.isTopic) {
                            titleString = titleString?.let { topicTitle(it) }
                        }
                        val context = context
                        val titleColor = if (inverted) getColorFromRes(context, R.color.inverted_subsection_title) else getColorFromAttr(context,
                                R.attr.text_primary)
                        h.bindSubsectionHeader(titleString, titleColor, onUpClickListener, View.OnClickListener {
                            SubsectionPicker(activityFromView(), section, parentSection, sectionLinks, onProfileButtonClicked).show()
                        })
                        h2 = false
                    } else {
                        h2 = true
                    }
                } else {
                    h2 = true
                }
            }
        }
        if (h2) {
            val userManager = FlipboardManager.instance.user
            // Reuse previous toolbar, if possible
            var toolbar: FLToolbar? = null
            // Takes the first recycled toolbar whose inversion matches and removes it from the
            // pool, so it cannot be handed out twice.
            if (sectionSettingsButtonResultListener != null) {
                val inverted_ = inverted
                val views = sectionSettingsButtonResultListener.recycledViews()
                val index = views.indexOfFirst { item -> item is FLToolbar && item.isInverted == inverted_ }
                if (index >= 0) {
                    toolbar = views.removeAt(index) as FLToolbar
                }
            }
            if (toolbar != null && toolbar.parent != null) {
                logNonFatal(IllegalStateException("Somehow the toolbar already had a parent"), "Type of parent is : ${toolbar.parent.javaClass.kotlin}")
            }

            // Inflate a new toolbar when none can be reused
            if (toolbar == null || toolbar.parent != null) {
                toolbar = LayoutInflater.from(context)
                        .inflate(if (inverted) R.layout.section_toolbar_inverted else R.layout.section_toolbar,
                                this,
                                false) as FLToolbar
                overflowMenuListener?.let { toolbar.addMenuItemListener(it) }
                if (userManager.showsSectionMenu()) {
                    toolbar.inflateMenu(R.menu.section_menu)
                    toolbar.setMenuItemVisible(R.id.menu_share, !section.isPrivate)
                    toolbar.setMenuItemVisible(R.id.menu_debug, FlipboardManager.instance.isDebugBuild())
                    toolbar.setMenuItemVisible(R.id.menu_report_user, reportUserVisibility)
                    val url = section.webUrl()
                    val webMenuActions = androidx.collection.ArrayMap<Int, String>()
                    // Each web link gets a menu item, and its URL is stored under the title's hash
                    // for onWebMenuItem.
                    for (webItem in userManager.webLinksFor(url)) {
                        toolbar.addMenuItem(0, webItem.title)
                        webMenuActions.put(webItem.title.hashCode(), webItem.url)
                    }
                    if (!webMenuActions.isEmpty()) {
                        toolbar.addMenuItemListener { webItem ->
                            onWebMenuItem(webMenuActions, webItem)
                        }
                    }
                }
                toolbar.setCustomTitleView(R.layout.section_title_view)
                toolbar.bindSection(section)

                toolbar.setMenuItemVisible(R.id.menu_filter, section.hasFilter() && !section.isFilterHidden())

                val buttonString = context.getString(
                        if (section.isFilterActive()) R.string.filter_active_with_name else R.string.filter_with_name,
                        section.title)

                toolbar.setMenuItemTitle(R.id.menu_filter, buttonString)
                toolbar.setupTitle(true, useFlipboardTitle, null)
                // The density entry shows the section's current density unless the Flipboard title
                // is used or the density is fixed.
                if (!useFlipboardTitle && !FlipboardManager.instance.hasFixedDensity()) {
                    val densityName = SettingsDensityActivity.getDensityName(
                            section.density(), true)
                    val densityValue = mgr.appContext.getString(R.string.density) +
                            ": " + densityName
                    toolbar.setMenuItemTitle(R.id.menu_density, densityValue)
                } else {
                    toolbar.setMenuItemVisible(R.id.menu_density, false)
                }
            }
            if (personalizedHeader) {
                toolbar.showSectionHeader(section, navFrom)
            } else {
                toolbar.hideSectionHeader()
            }
            // Set here before menuListener can run, since the share label depends on it.
            firstItemIsSectionCover = group.items?.firstOrNull()?.isSectionCover == true
            val canShowInMessenger = section.isMagazine || personalizedHeader || section.hasFilter() || section.isTopic
            toolbar.setMenuItemVisibleAs(R.id.menu_send_section, canShowInMessenger, 0)
            val shareSection = toolbar.menu.findItem(R.id.menu_send_section)
            // A custom action view's clicks are forwarded to menuListener, because they do not go
            // through the menu click listener.
            shareSection.actionView!!.setOnClickListener { menuListener.onMenuItemClick(shareSection) }
            val showMagazineFooter = section.isUserMagazine && section.isOwnedBy(mgr.user)

            toolbar.addMenuItemListener(menuListener)
            toolbar.setMenuItemVisibleAs(R.id.menu_edit_magazine, showMagazineFooter, 2)
            val bookmarkId = toolbar.menu.findItem(R.id.menu_edit_magazine)
            bookmarkId.actionView!!.setOnClickListener { menuListener.onMenuItemClick(bookmarkId) }

            // The edit-cover entry requires a cover as the first item and ownership. The read-only
            // entry requires a cover and read-only access.
            toolbar.setMenuItemVisible(R.id.menu_edit_cover, firstItemIsSectionCover && showMagazineFooter)
            val readOnly = !showMagazineFooter && mgr.user.isReadOnly(section)
            toolbar.setMenuItemVisible(R.id.menu_read_only, firstItemIsSectionCover && readOnly)

            toolbar.setMenuItemVisibleAs(
                    R.id.menu_profile,
                    section.canShowProfile(userManager),
                    if (showMagazineFooter && section.isMagazine) 0 else 2)
            toolbar.setMenuItemVisible(R.id.menu_editor_profile, profileHeader && section.meta.profileSectionLink != null)

            toolbar.titleView?.let { titleView ->
                titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!useFlipboardTitle) {
                    titleView.setOnClickListener(mastheadClickListener)
                    val titleTextView = titleView.findViewById<View>(R.id.header_title) as FLTextIntf
                    // The light logo is used on inverted headers and the dark logo otherwise. When
                    // no logo has a valid URL, the title text is shown instead.
                    val mastheadImage = if (inverted) section.meta.mastheadLogoLight else section.meta.mastheadLogoDark
                    if (mastheadImage != null && mastheadImage.hasValidUrl()) {
                        val wordmark = titleView
                                .findViewById<View>(R.id.header_title_image) as FLMediaView
                        wordmark.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        imageLoader(titleView.context)
                                .load(mastheadImage)
                                .fit()
                                .into(wordmark)
                        wordmark.visibility = View.VISIBLE
                        titleTextView.setVisibility(View.GONE)
                    } else {
                        titleTextView.setText(section.title)

                        val context = titleView.context
                        val textColor = if (inverted) getColorFromRes(context, R.color.inverted_title) else getColorFromAttr(
                                context, R.attr.text_primary)
                        titleTextView.setTextColor(textColor)
                    }
                    val chevron = titleView.findViewById<View>(R.id.header_drop_arrow) as ImageView
                    if (section.isDropdownHidden()) {
                        chevron.visibility = View.GONE
                    } else {
                        // The chevron's click is forwarded to the title view, so both run
                        // mastheadClickListener.
                        val color = if (inverted) Color.WHITE else getColorFromAttr(titleView.context, R.attr.icon_tint)
                        chevron.setColorFilter(colorFilterOf(color))
                        chevron.setOnClickListener(object : OnClickListener {
                            override fun onClick(view: View) {
                                titleView.performClick()
                            }
                        })
                    }
                }
            }
            toolbar.setDividerEnabled(!hideDivider)

            val firstItem = group.items?.firstOrNull()
            val hasSectionCover = firstItem?.isSectionCover == true
            // Not followable when the Flipboard title is used, unless this is a profile header or
            // the first item is a section cover. The section must also allow the user to follow
            // it.
            followable = followButtonEnabled && !(useFlipboardTitle && !profileHeader && !hasSectionCover) && section.canBeFollowedBy(userManager)

            updateFollowButton(toolbar, section)
            // The toolbar is attached to the header last, after all of its setup.
            h.toolbar = toolbar
        }
    }

}
