/*
 * A custom app toolbar that takes over the base Toolbar's title handling with its own views and
 * builds the action menus for article and web pages. Construction wraps the context in a theme
 * chosen from the inverted and accentIcons attributes, reads the other attributes into fields,
 * then setupToolbar wires navigation, adds optional child views chosen by actionFlags and colors
 * them. Every menu click enters through one platform listener, which walks a list of handlers,
 * newest first, until one returns true. bindSectionMenu, bindWebMenu and updateAdDebugMenu push
 * handlers onto that list, behind which sits a default handler added during construction. Icon
 * tint follows one rule throughout: white when inverted, else the accent color when accentIcons is
 * set, else black.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import util.LazyVar
import util.ColorResolver
import util.ViewUtils
import util.toMenuTitle

import com.google.android.gms.ads.MobileAds

import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ServiceLabels
import flipboard.gui.board.BoardEvents
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.LessLikeThisOptions
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import android.content.Intent
import flipboard.service.AppPreferences
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import app.header.SectionHeaderFactory
import app.resources.R

import app.ui.FlipboardLauncher
import app.ui.ImageSavePolicy
import app.ui.ItemDetailsHelper
import app.ui.Logger
import app.ui.NativeAdHelper
import app.ui.ReaderFeatures
import app.ui.ServiceIconHelper
import app.ui.SocialActions
import app.ui.TextHelper
import app.ui.activityFromView

import app.usage.UsageTracker2

/**
 * The theme wrapper comes from a companion function because the superclass constructor argument is
 * evaluated before any instance state exists.
 */
class FLToolbar(context: Context, attrs: AttributeSet)
    : Toolbar(themedContext(context, attrs, 0), attrs) {

    /**
     * Exists only when actionFlags asks for a follow button and following is not disabled; null
     * otherwise, so every use goes through a safe call.
     */
    private var followButton: FollowButton? = null
    private var personalizeButton: ImageView? = null
    private var headerButton: TextView? = null
    /**
     * Throws rather than returning null when there is no busy view, either because actionFlags
     * lacked the busy-view bit or because addAdButton removed it.
     */
    val loadingIndicator: FLBusyView?
        get() {
            if (!hasLoadingIndicator()) {
                throw RuntimeException("No FLBusyView in this FLToolbar")
            } else {
                return uiLoadingIndicator
            }
        }

    private var uiLoadingIndicator: FLBusyView? = null
    private var uiTitleView: FLTextView? = null
    /**
     * A caller-supplied title view, such as a custom layout or the up view, kept apart from
     * uiTitleView so removeCustomTitleView can drop it without touching the built-in title.
     */
    private var yTitleView: View? = null
    /**
     * True when either the theme's toolbarInverted attribute or the view's inverted attribute is
     * set. Every color choice reads it, but setting it later does not recolor views that were
     * already colored.
     */
    var isInverted: Boolean = false
    private var uiNavigationEnabled: Boolean = false
    private var uiUpEnabled: Boolean = false
    private var uiAccentIcons: Boolean = false
    private var uiTitle: String? = null
    /**
     * -1 means no titleTextAppearance attribute was given; addToolbarViews then styles the title
     * itself.
     */
    private var iTitleStyleResId = -1
    private var iActionFlags: Int = 0
    private var iDividerEnabled: Boolean = false
    /**
     * 0 stands for unset: applyColors swaps it for the theme-dependent default, so an explicit
     * fully transparent color also ends up as the default.
     */
    private var iDividerColor: Int = 0
    private var iDividerHeight = resources.getDimensionPixelSize(R.dimen.toolbar_divider_height)
    private var iDividerInset = context.resources.getDimensionPixelSize(R.dimen.toolbar_divider_inset)
    private var iBusyViewSize: Int by LazyVar(ToolbarDimensionProvider(this))

    /**
     * Set by configure and read only when the up view is clicked, where it becomes the
     * usage_partner_id extra.
     */
    private var yUsagePartnerId: String? = null

    /**
     * Set by setWebDetailView; while null, the reader-mode action does nothing, not even its usage
     * event.
     */
    private var webDetailView: WebDetailView? = null

    var readerModeTappedAtleastOnce = false

    /**
     * Prefers the built-in title over a custom one, so when both exist, setupTitle toggles only
     * the built-in title.
     */
    val titleView: View?
        get() {
            return if (uiTitleView != null)
                uiTitleView
            else
                yTitleView
        }

    /**
     * Holds the like observer made by bindSectionMenu so the toolbar keeps a reference to it; each
     * bind replaces it.
     */
    private var sectionCommentaryObserver: FeedItem.CommentaryChangedObserver? = null

    /**
     * Handlers consulted in list order; index 0 is the most recently added.
     */
    private val yMenuListeners = ArrayList<Toolbar.OnMenuItemClickListener>()
    /**
     * The one listener given to the base Toolbar; it forwards each click to the handler list.
     */
    private val yMenuItemListener = Toolbar.OnMenuItemClickListener { onDispatchMenuItemSelected(it) }

    private val dividerPaint = Paint()

    /**
     * Runs after the property initializers above it, so the handler list, paint and dimension
     * fields are ready when readAttributes and setupToolbar use them; a backing-field property
     * declared below this block would still be unset here.
     */
    init {
        readAttributes(attrs)
        setupToolbar()
    }

    /**
     * Colors the views that addToolbarViews created, so it must run after that call; before it,
     * each view is still null. The divider repaints only when enabled, because dispatchDraw reads
     * dividerPaint rather than iDividerColor.
     */
    private fun applyColors() {
        followButton?.setInverted(isInverted)
        val titleColor = ViewUtils.getColor(context, if (isInverted) R.color.toolbar_text_inverted else R.color.toolbar_text)
        uiTitleView?.setTextColor(titleColor)
        personalizeButton?.imageTintList = ColorStateList.valueOf(titleColor)
        if (iDividerColor == 0) {
            iDividerColor = defaultDividerColor
        }
        if (iDividerEnabled) {
            invalidateDivider()
        }
    }

    /**
     * Each attribute falls back to the field's current value, so an absent attribute keeps the
     * initializer. setDividerEnabled runs before the divider color is read, so the paint first
     * gets the old color until applyColors refreshes it.
     */
    private fun readAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0).run {
            uiNavigationEnabled = getBoolean(R.styleable.FLToolbar_navigationEnabled, uiNavigationEnabled)
            uiUpEnabled = getBoolean(R.styleable.FLToolbar_upEnabled, uiUpEnabled)
            // The theme flag can force inversion on, and the attribute cannot turn it off again.
            isInverted = ViewUtils.getThemeBoolean(context, R.attr.toolbarInverted, false) || getBoolean(R.styleable.FLToolbar_inverted, isInverted)
            uiAccentIcons = getBoolean(R.styleable.FLToolbar_accentIcons, uiAccentIcons)
            uiTitle = getString(R.styleable.FLToolbar_titleText) ?: uiTitle
            iActionFlags = getInt(R.styleable.FLToolbar_actionFlags, iActionFlags)
            setDividerEnabled(getBoolean(R.styleable.FLToolbar_dividerEnabled, iDividerEnabled))
            iDividerColor = getColor(R.styleable.FLToolbar_dividerColor, iDividerColor)
            iDividerInset = getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, iDividerInset)
            // Falls back to -1 when absent, not to the field's earlier value.
            iTitleStyleResId = getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
            // Returns the TypedArray to the pool; no getter may follow this call.
            recycle()
        }
    }

    /**
     * Removes any earlier custom title first, so at most one custom title is attached.
     */
    private fun replaceTitleView(viewTitle: View, params: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        yTitleView = viewTitle
        addView(yTitleView, params)
    }

    /**
     * Drops the like item and moves every remaining item to the overflow. It runs when the up view
     * fills the title area; on an empty menu, as during construction, it changes nothing.
     */
    private fun showReaderModeItem() {
        val menu = menu
        menu.removeItem(likeItemId)
        for (i in 0..menu.size() - 1) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Copies the current color into the paint and requests a redraw; dispatchDraw does the
     * drawing.
     */
    private fun invalidateDivider() {
        dividerPaint.color = iDividerColor
        invalidate()
    }

    /**
     * Promotes the reader-mode item, then keeps the view for the reader-mode action. The item must
     * already be in the menu, for example from bindSectionMenu, or the promotion is skipped.
     */
    fun setWebDetailView(detailView: WebDetailView) {
        showReaderModeItemForAction()
        webDetailView = detailView
    }

    /**
     * Overrides the navigation settings from XML and reapplies them.
     */
    fun configure(navigationEnabled: Boolean, upEnabled: Boolean, usagePartnerId: String?) {
        uiNavigationEnabled = navigationEnabled
        uiUpEnabled = upEnabled
        yUsagePartnerId = usagePartnerId
        setupNavigation()
    }

    /**
     * An id that is not in the menu is ignored.
     */
    fun setMenuItemTitle(menuItemId: Int, title: String) {
        menu.findItem(menuItemId)?.title = title
    }

    /**
     * Acts only on a real change, so a repeated call does not retint. A newly shown item gets the
     * usual tint, except a checked like item, which keeps the liked tint that getLikeIcon gave it.
     */
    fun setMenuItemVisible(menuItemId: Int, visible: Boolean) {
        val item = menu.findItem(menuItemId)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            if (visible && (item.itemId != likeItemId || !item.isChecked)) {
                // Reicon if the menuItem is newly visible
                val drawable = item.icon
                if (drawable != null) {
                    val iconTintColor = if (this.isInverted) Color.WHITE else if (uiAccentIcons) ViewUtils.getColor(context, R.color.toolbar_icon_accent) else Color.BLACK
                    item.icon = ColorResolver.tint(drawable, iconTintColor)
                }
            }
        }
    }

    /**
     * Placement is set first and applies even when the visibility already matched, since
     * setMenuItemVisible then returns without changes.
     */
    fun setMenuItemVisibleAs(menuItemId: Int, visible: Boolean, showAsAction: Int) {
        menu.findItem(menuItemId)?.setShowAsAction(showAsAction)
        setMenuItemVisible(menuItemId, visible)
    }

    /**
     * Does nothing when no follow button exists; otherwise points it at the section and shows it.
     */
    fun setFollowSection(section: Section, navFrom: String) {
        followButton?.run {
            this.setSection(section)
            this.feedId = section.remoteId
            this.from = navFrom
            this.visibility = View.VISIBLE
        }
    }

    /**
     * When the reader-mode item is absent, for example because bindSectionMenu removed it with the
     * reader feature off, nothing changes.
     */
    fun showReaderModeItemForAction() {
        menu.findItem(readerModeItemId)?.let {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setEnabled(true)
        }
    }

    /**
     * Retints every menu icon and the overflow icon with the one tint rule, skipping a checked
     * like item so its liked color stays. Example: inverted false and uiAccentIcons true give the
     * toolbar_icon_accent color to all other icons.
     */
    fun tintMenuIcons() {
        val iconTintColor = if (this.isInverted) Color.WHITE else if (uiAccentIcons) ViewUtils.getColor(context, R.color.toolbar_icon_accent) else Color.BLACK
        menu.run {
            for (i in 0..size() - 1) {
                val item = getItem(i)
                if (item.itemId != likeItemId || !item.isChecked) {
                    val drawable = item.icon
                    if (drawable != null) {
                        item.icon = ColorResolver.tint(drawable, iconTintColor)
                    }
                }
            }
        }

        val overflowIcon = overflowIcon
        if (overflowIcon != null) {
            setOverflowIcon(ColorResolver.tint(overflowIcon, iconTintColor))
        }
    }

    /**
     * Rebuilds the article menu from scratch. It inflates the full layout, removes each item whose
     * condition fails, registers a click handler for the rest and tints them. When the up view is
     * shown, it also collapses the items to the overflow. Each call adds another handler at the
     * front of the list, so the newest binding answers first.
     */
    fun bindSectionMenu(section: Section, feedItem: FeedItem, isDetail: Boolean, usePassiveCommentary: Boolean, rootItem: FeedItem, navFrom: String, showDismiss: Boolean) {
        val tocService = FlipboardManager.instance.getConfigService("flipboard")
        val likeItem = feedItem.itemForFlipboardLike
        val canShareAuthor = FlipboardManager.instance.user.isLoggedIn
        // Sharing and liking need both a logged-in user and a detail screen.
        val allowSocial = canShareAuthor && isDetail
        val hideBuiltInSharing = FlipboardManager.instance.user.isLikeDisabled

        val likeStateObserver = LikeStateObserver(this, tocService)
        sectionCommentaryObserver = likeStateObserver

        val menu = menu
        // Clearing first keeps items from an earlier bind or inflate out of the new menu.
        menu.clear()

        activityFromView(this).menuInflater.inflate(R.menu.item_detail_toolbar, menu)

        // Example: a logged-in user on a detail screen, with an item that can share through
        // tocService, keeps the share item, retitled and reiconed for that service; any false
        // condition removes it.
        if (allowSocial && rootItem.canShare(tocService)) {
            menu.findItem(shareItemId)
                .setTitle(tocService.singularShareItemString().toMenuTitle())
                .setIcon(ServiceIconHelper.getShareIconRes(tocService))
        } else {
            menu.removeItem(shareItemId)
        }

        if (!rootItem.canShareLink)
            menu.removeItem(shareLinkItemId)

        // Like needs sharing allowed, a like target, and likes not disabled for the user. Its icon
        // and checked state come from the liked state at bind time.
        if (allowSocial && likeItem != null && !hideBuiltInSharing) {
            val isLiked = likeItem.isLiked
            menu.findItem(likeItemId)
                .setTitle(ServiceLabels.getLikeTitle(activityFromView(this), tocService).toMenuTitle())
                .setIcon(getLikeIcon(tocService, isLiked))
                .setChecked(isLiked)

            // Ties the like observer to the toolbar's attach and detach events through
            // ViewAttachListener.
            addOnAttachStateChangeListener(ViewAttachListener(likeItem, likeStateObserver))
        } else {
            menu.removeItem(likeItemId)
        }

        // Reply stays only when the primary item accepts replies and passive commentary is on.
        if (!feedItem.primaryItem.canReply || !usePassiveCommentary)
            menu.removeItem(replyItemId)
        else
            menu.findItem(replyItemId)
                .setIcon(ServiceIconHelper.getReplyIconRes(tocService))

        if (!ReaderFeatures.isReaderEnabled())
            menu.removeItem(readerModeItemId)
        else {
            menu.findItem(readerModeItemId)
                    .setIcon(R.drawable.ic_reader_mode)

        }

        // The author item uses the same canShareLink test as the share-link item.
        if (!rootItem.canShareLink)
            menu.removeItem(authorItemId)
        else {
            menu.findItem(authorItemId)
                    .setTitle(resources.getString(R.string.toolbar_author_title).toMenuTitle())
        }

        // The details item is removed when ImageSavePolicy refuses the root item.
        if (!ImageSavePolicy.isAllowed(rootItem))
            menu.removeItem(detailsItemId)

        //hide the "view on web" option if there are no urls
        var itemUrl: String?
        val urls = rootItem.urls
        // Example: with urls null or empty, itemUrl falls back to sourceURL; if that is null or
        // only spaces, view-on-web is removed.
        itemUrl = urls?.firstOrNull()
        // Fall back to the source URL when there is no first URL.
        if (itemUrl == null) {
            itemUrl = rootItem.sourceURL
        }

        if (itemUrl == null || itemUrl.isBlank())
            menu.removeItem(viewOnWebItemId)

        // Mark unread needs all three: the item can be read, can be unread, and is currently read.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(markUnreadItemId)
        }

        if (!showDismiss) {
            menu.removeItem(dismissItemId)
        }

        // Mute needs showDismiss plus either the item's own canMute, or topic muting enabled on a
        // topic section. Example: showDismiss true, canMute false, topic muting on, section not a
        // topic → removed.
        if (!showDismiss || (!rootItem.canMute && (!FlipboardManager.instance.isTopicMutingEnabled || !section.isTopic))) {
            menu.removeItem(muteItemId)
        }

        // Adds the ad debug item after pruning, when the section names an ad unit and the
        // preference allows it.
        updateAdDebugMenu(section)

        // Returns true for the ids it handles and false otherwise, so older handlers, ending with
        // the default one, still get a turn.
        addMenuItemListener(Toolbar.OnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                shareItemId -> SocialActions.share(activityFromView(this@FLToolbar), rootItem, section, navFrom, null)
                shareLinkItemId -> SocialActions.shareItem(activityFromView(this@FLToolbar), rootItem, section, navFrom)
                likeItemId -> likeItem?.let { SocialActions.likeItem(activityFromView(this@FLToolbar), section, rootItem, likeItem, navFrom, this@FLToolbar, false, null) }
                replyItemId -> SocialActions.openComments(feedItem, section, activityFromView(this@FLToolbar), "detail_button", false)
                authorItemId -> {
                    // Falls back to the topic link; the title passed on may still be null.
                    val moreByAuthorLink = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                    val fromType = if (isDetail) "detail" else "social_card"
                    SocialActions.addToMagazine(activityFromView(this@FLToolbar), activityFromView(this@FLToolbar).contentView2, section, rootItem, fromType, moreByAuthorLink?.title, null, 0)
                }
                readerModeItemId -> {
                    // Set on every tap, even when no web detail view is attached.
                    readerModeTappedAtleastOnce = true
                    webDetailView?.let {
                        it.loadReaderDocument()

                        UsageTracker2.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                                .submit()
                    }
                }
                detailsItemId -> ItemDetailsHelper.showDetails(activityFromView(this@FLToolbar), rootItem, section)
                viewOnWebItemId -> {
                    SocialActions.viewOnWeb(activityFromView(this@FLToolbar), rootItem)
                    UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                }
                muteItemId -> {
                    val mutableTopicInformation = LessLikeThisOptions.getReasonText(activityFromView(this@FLToolbar), rootItem, section, navFrom)
                    LessLikeThisOptions.showLessLikeThis(activityFromView(this@FLToolbar), rootItem, section, mutableTopicInformation, navFrom)
                }
                dismissItemId -> LessLikeThisOptions.showReportOptions(activityFromView(this@FLToolbar), rootItem, section, navFrom)
                markUnreadItemId -> {
                    // The flag changes locally at once; the server call runs afterwards, and its
                    // callbacks only log, and only when Logger.main is enabled.
                    rootItem.isRead = false
                    val itemUpdateHandler = object : FlapService.ResponseCallback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {
                            if (Logger.main.isEnabled) {
                                Log.i(Logger.tag, "successfully mark unread item: " + rootItem.id)
                            }
                        }

                        override fun onFailure(message: String) {
                            if (Logger.main.isEnabled) {
                                Log.w(Logger.tag, "failed to mark unread item: " + rootItem.id)
                            }
                        }
                    }

                    FlipboardManager.instance.flapService
                            .markUnread(
                                    FlipboardManager.instance.user,
                                    section.remoteId,
                                    listOf(rootItem),
                                    itemUpdateHandler
                            )
                }
                else -> return@OnMenuItemClickListener false
            }
            return@OnMenuItemClickListener true
        })

        // Must follow inflation and the icon changes above, which set untinted resources.
        tintMenuIcons()

        // In up mode the like item goes and all others move to the overflow.
        if (uiUpEnabled) showReaderModeItem()
    }

    /**
     * Builds the web-page menu; both actions read webDetailView.currentUrl at click time, so they
     * follow navigation inside the page.
     */
    fun bindWebMenu(webDetailView: WebDetailView, section: Section?, navFrom: String) {
        menu.clear()

        activityFromView(this).menuInflater.inflate(R.menu.web_detail_toolbar, menu)

        // Called without a section, so unitId stays null and it returns at once; the ad debug item
        // never appears in this menu.
        updateAdDebugMenu()

        addMenuItemListener(Toolbar.OnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                authorItemId -> {
                    UsageTracker2.create(section?.remoteId, navFrom).submit()
                    activityFromView(this@FLToolbar).run {
                        SocialActions.flipUrl(this, webDetailView.currentUrl, section, navFrom)
                    }
                }
                shareLinkItemId -> {
                    // A bare FeedItem carrying only the current URL, shared with no section.
                    val item = FeedItem()
                    item.sourceURL = webDetailView.currentUrl
                    SocialActions.shareItem(activityFromView(this@FLToolbar), item, null, navFrom)
                }
                else -> return@OnMenuItemClickListener false
            }
            return@OnMenuItemClickListener true
        })

        tintMenuIcons()
    }

    /**
     * Draws the divider after the children so it lies on top, as a band iDividerHeight pixels tall
     * ending at the bottom padding and inset on both sides. Example: height 56, paddingBottom 0,
     * divider height 2, inset 16, width 400, no scroll → rect from (16, 54) to (384, 56).
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (iDividerEnabled) {
            val y = scrollY + height - paddingBottom - iDividerHeight
            canvas.drawRect(
                    (scrollX + iDividerInset).toFloat(),
                    y.toFloat(),
                    (width + scrollX - iDividerInset).toFloat(),
                    y.toFloat() + iDividerHeight,
                    dividerPaint)
        }
    }

    fun showSectionHeader(section: Section, navFrom: String) {
        // Builds the header only once; later calls just show it again, so a different section or
        // navFrom passed later has no effect.
        if (headerButton == null) {
            headerButton = SectionHeaderFactory(activityFromView(this), section, navFrom).create()
            // Sits at the end under RTL and at the start otherwise, centered vertically.
            val layoutParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (if (FlipboardManager.instance.isRtl) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            )
            addView(headerButton, layoutParams)
        }

        headerButton?.visibility = View.VISIBLE
    }

    fun hideSectionHeader() {
        headerButton?.visibility = View.GONE
    }

    /** The toolbar of a section's page: the section's title. */
    fun bindSection(section: Section) {
        // Goes through the setTitle override, so it has no effect without the built-in title.
        title = section.title
    }

    /** Shows the title ([showTitle]): the given [title], else Flipboard's name when [useFlipboardTitle]. */
    fun setupTitle(showTitle: Boolean, useFlipboardTitle: Boolean, title: String?) {
        // Visibility applies to titleView, which is the built-in title if there is one, else the
        // custom title; the text goes only to the built-in title.
        titleView?.visibility = if (showTitle) View.VISIBLE else View.GONE
        if (title != null) {
            this.title = title
        } else if (useFlipboardTitle) {
            this.title = context.getString(R.string.app_name)
        }
    }

    /**
     * Appends an ad debug item only when the section's meta names an ad unit through its ad hints
     * and the pref_key_enable_dfp_debug_menu_in_toolbar preference is on. The handler it adds
     * claims only that item.
     */
    fun updateAdDebugMenu(section: Section? = null) {
        var unitId: String? = null
        val meta = section?.meta
        if (meta != null) {
            meta.adHints?.let {
                val mainAdUnit = NativeAdHelper.findDfpAdUnit(it)
                unitId = mainAdUnit?.unit_id
            }
        }

        if (unitId == null) {
            return
        }

        if (!AppPreferences.shared().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            return
        }

        // A fixed copy of the unit id for the handler lambda to capture.
        val debugUnitId = unitId
        inflateMenu(R.menu.ad_debug_toolbar)
        addMenuItemListener(Toolbar.OnMenuItemClickListener { menuItem ->
            var bMarkAsHandled = false
            if (menuItem.itemId == R.id.menu_item_ad_debug) {
                bMarkAsHandled = true
                // The Mobile Ads library is initialized on each tap before its debug menu opens
                // for the unit.
                MobileAds.initialize(activityFromView(this@FLToolbar))
                MobileAds.openDebugMenu(activityFromView(this@FLToolbar), debugUnitId)
            }
            return@OnMenuItemClickListener bMarkAsHandled
        })
    }

    /**
     * Looks up a child view with the reader-mode item's id; returns null if no such view is found.
     */
    fun getReaderModeIconView(): View? {
        return findViewById<View>(R.id.menu_item_reader_mode)
    }

    /**
     * Subtitles are never stored or shown: this getter returns null and the subtitle setters below
     * do nothing.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    /**
     * Reads and writes use only the built-in title: without it, getTitle returns null and setTitle
     * drops the text.
     */
    override fun getTitle(): CharSequence? {
        return uiTitleView?.text
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // do nothing
    }

    override fun setTitle(title: CharSequence?) {
        uiTitleView?.text = title
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        //Not allow subtitles
    }

    /**
     * A title appearance set from code is ignored; only the titleTextAppearance attribute styles
     * the title.
     */
    override fun setTitleTextAppearance(context: Context, resId: Int) {
        //Not allow custom subtitle/title
    }

    override fun setSubtitle(resId: Int) {
        //Not allow subtitles
    }

    /**
     * Resolves the string and routes it through setTitle(CharSequence) to the built-in title.
     */
    override fun setTitle(resId: Int) {
        title = resources.getString(resId)
    }

    override fun setSubtitleTextColor(color: Int) {
        // do nothing
    }

    /**
     * Every inflation retints, so items from XML follow the tint rule without a separate call.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * Adds a menu item with the given id and title.
     */
    fun addMenuItem(resId: Int, title: CharSequence): MenuItem {
        // Added in no group with order 0; the caller gets the item back to set its icon or
        // placement.
        return menu.add(Menu.NONE, resId, 0, title)
    }

    /**
     * Adds a menu item listener; it is consulted before the ones added earlier.
     */
    fun addMenuItemListener(listener: Toolbar.OnMenuItemClickListener) {
        yMenuListeners.add(0, listener)
    }

    /**
     * Only the toolbar's own dispatcher reaches the base class; any other listener is silently
     * dropped, so outside code must use addMenuItemListener.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        if (listener === yMenuItemListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * The first handler that returns true stops the walk; false means no handler claimed the item.
     */
    private fun dispatchMenuItemClick(item: MenuItem): Boolean {
        for (listener in yMenuListeners) {
            if (listener.onMenuItemClick(item)) {
                return true
            }
        }
        return false
    }

    /**
     * Auto-size type 0 turns auto-sizing off for the built-in title.
     */
    fun resetTitleTextSize() {
        uiTitleView?.let {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(it, 0)
        }
    }

    /**
     * Puts a single-line origin button first in the toolbar. Tapping it or the navigation icon
     * opens the origin section and closes the current activity. The busy view is removed, so
     * loadingIndicator throws afterwards.
     */
    fun addAdButton(originSection: Section, from: String, displayName: String?) {
        val btnAdOrigin = activityFromView(this).layoutInflater.inflate(
                if (isInverted)
                    R.layout.toolbar_ad_button_inverted
                else
                    R.layout.toolbar_ad_button,
                this,
                false) as Button
        btnAdOrigin.maxLines = 1
        // Text auto-sizes from 11 to 14 in steps of 1; unit 1 is COMPLEX_UNIT_DIP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnAdOrigin, 11, 14, 1, 1)
        // A given displayName wins over the section title.
        btnAdOrigin.text = displayName ?: originSection.title
        // Vertical padding is zeroed while the horizontal padding from the layout is kept.
        btnAdOrigin.setPadding(btnAdOrigin.paddingLeft, 0, btnAdOrigin.paddingRight, 0)
        val layoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.CENTER_VERTICAL
        )
        addView(btnAdOrigin, 0, layoutParams)

        val clickListener = View.OnClickListener {
            onOriginClicked(originSection, this@FLToolbar, from)
        }
        btnAdOrigin.setOnClickListener(clickListener)
        // Replaces the navigation click handler that setupNavigation installed.
        setNavigationOnClickListener(clickListener)

        if (hasLoadingIndicator()) {
            removeView(uiLoadingIndicator)
            uiLoadingIndicator = null
        }
    }

    private fun hasLoadingIndicator(): Boolean {
        return uiLoadingIndicator != null
    }

    /**
     * The drawable is mutated so tinting gives it its own state and does not recolor other uses of
     * the same resource; the !! turns a null drawable into an exception.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val likeTint = resolveLikeTint(isLiked)

        val emptyLikeDrawable = ResourcesCompat.getDrawable(
                resources,
                ServiceIconHelper.getLikeIconRes(service, isLiked),
                null
        )
        val likeDrawable = emptyLikeDrawable!!.mutate()
        ColorResolver.tint(likeDrawable, likeTint)
        return likeDrawable
    }

    /**
     * Computed on each read, so it follows isInverted at that moment.
     */
    private val defaultDividerColor: Int
        get() {
            return ViewUtils.getColor(context, if (isInverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)
        }

    private fun onDispatchMenuItemSelected(item: MenuItem): Boolean {
        return dispatchMenuItemClick(item)
    }

    /**
     * The fallback handler for home, launch and settings; it returns false for anything else so
     * the click is reported unhandled. Settings is started by a class name string, so a missing
     * class only fails at runtime.
     */
    private fun onDefaultMenuItemSelected(item: MenuItem): Boolean {
        with(item.itemId) {
            when (this) {
                android.R.id.home -> activityFromView(this@FLToolbar).handleNavigateUp()
                R.id.menu_item_launch -> activityFromView(this@FLToolbar).handleToolbarAction(null, null)
                R.id.menu_item_settings -> context.startActivity(Intent().setClassName(context, "flipboard.preference.FLPreferenceActivity"))
                else -> return false
            }
        }
        return true
    }

    /**
     * Inflated with this toolbar as parent but not attached, then added with the shared
     * customTitleLayoutParams, which take the place of the layout root's own params.
     */
    fun setCustomTitleView(layoutResId: Int) {
        val viewNewTitle = LayoutInflater.from(context).inflate(layoutResId, this, false)
        replaceTitleView(viewNewTitle, customTitleLayoutParams)
    }

    /**
     * Only the custom title is removed; the built-in title view stays.
     */
    private fun removeCustomTitleView() {
        if (yTitleView != null) {
            removeView(yTitleView)
        }
        yTitleView = null
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /**
     * A liked item always uses like_active, even when inverted; otherwise the usual tint rule
     * applies. Example: liked false, inverted false, accent false → black.
     */
    private fun resolveLikeTint(liked: Boolean): Int {
        return if (liked) {
            ViewUtils.getColor(context, R.color.like_active)
        } else {
            if (isInverted)
                Color.WHITE
            else {
                if (uiAccentIcons) ViewUtils.getColor(context, R.color.toolbar_icon_accent) else Color.BLACK
            }
        }
    }

    /**
     * Opens the section link, sets the origin animations, then finishes the current activity.
     */
    private fun onOriginClicked(section: Section, toolbar: FLToolbar, navFrom: String) {
        val link = SectionLinkRouter.createFromSection(section)
        link.open(toolbar.context, navFrom)
        activityFromView(toolbar).overridePendingTransition(R.anim.origin_enter, R.anim.origin_exit)
        activityFromView(toolbar).finish()
    }

    private fun onNavigationClicked(toolbar: FLToolbar) {
        activityFromView(toolbar).handleNavigateUp()
    }

    /**
     * When isBriefingPlus is set, it opens the main app with up animations and finishes this
     * activity; otherwise it launches the main intent carrying the partner id from configure.
     */
    private fun onUpClicked(toolbar: FLToolbar) {
        if (FlipboardManager.instance.isBriefingPlus) {
            FlipboardLauncher.openFlipboardApp(toolbar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            activityFromView(toolbar).overridePendingTransition(R.anim.toolbar_up_enter, R.anim.toolbar_up_exit)
            activityFromView(toolbar).finish()
        } else {
            val fulfillIntent = activityFromView(toolbar).createMainIntent("single_item_back")
            fulfillIntent.putExtra("usage_partner_id", toolbar.yUsagePartnerId)
            activityFromView(toolbar).launchIntent(fulfillIntent)
        }
    }

    /**
     * Shows the customize view; when it closes, BoardEvents gets the section and the flag from the
     * callback.
     */
    private fun onPersonalizeClicked(button: ImageView, section: Section) {
        BoardCustomizePresenter.show(activityFromView(button), section, UsageEvent.MethodEventData.cover, "layout_nav_bar") { on ->
            BoardEvents.onPersonalizeClosed(
                    activityFromView(button),
                    section,
                    "layout_nav_bar",
                    on
            )
        }
    }

    /**
     * Does nothing without a personalize button; otherwise it binds the click to this section and
     * shows the button.
     */
    fun setupPersonalizeButton(section: Section) {
        personalizeButton?.let { button ->
            button.setOnClickListener { onPersonalizeClicked(button, section) }
            button.visibility = View.VISIBLE
        }
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    /**
     * Order matters: the dispatcher is registered, navigation is set (which may add the up view),
     * child views are added, then colored. The default handler is added last; handlers added later
     * go in front of it.
     */
    fun setupToolbar() {
        setOnMenuItemClickListener(yMenuItemListener)
        setupNavigation()
        addToolbarViews()
        applyColors()
        addMenuItemListener(Toolbar.OnMenuItemClickListener { menuItem -> onDefaultMenuItemSelected(menuItem) })
    }

    /**
     * Adds each optional child chosen by actionFlags and keeps a field reference for later calls.
     * Example: actionFlags 5 adds the title and the busy view only.
     */
    private fun addToolbarViews() {
        // Bits of the actionFlags attribute: 1 title, 2 follow button, 4 busy view, 8 personalize button.
        val hasFollowButton = (iActionFlags and 2) == 2
        val hasTitle = (iActionFlags and 1) == 1
        val hasLoadingIndicator = (iActionFlags and 4) == 4
        val hasPersonalize = (iActionFlags and 8) == 8

        // The start content inset also serves as the busy view's top and bottom margin.
        val iconMargin = contentInsetStart
        if (hasFollowButton && !FlipboardManager.instance.isFollowDisabled) {
            val follow = FollowButton(activityFromView(this))
            follow.setInverted(isInverted)
            val followButtonLayoutParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL
            )
            followButtonLayoutParams.marginEnd = resources.getDimensionPixelSize(R.dimen.toolbar_follow_margin_end)
            addView(follow, followButtonLayoutParams)
            this.followButton = follow
        }
        if (hasLoadingIndicator) {
            val busyView = FLBusyView(activityFromView(this))
            // Hidden until a caller shows it through loadingIndicator.
            busyView.visibility = View.GONE
            busyView.id = R.id.toolbar_busy_view
            val busyViewLayoutParams = Toolbar.LayoutParams(
                    iBusyViewSize,
                    iBusyViewSize,
                    Gravity.START or Gravity.CENTER_VERTICAL
            )
            busyViewLayoutParams.setMargins(0, iconMargin, 0, iconMargin)
            addView(
                    busyView,
                    busyViewLayoutParams
            )
            this.uiLoadingIndicator = busyView
        }
        if (hasTitle) {
            val titleView = FLTextView(context)
            // An explicit title appearance replaces all the default styling below, including the
            // two-line limit and auto-sizing.
            if (iTitleStyleResId != -1) {
                TextViewCompat.setTextAppearance(titleView, iTitleStyleResId)
            } else {
                titleView.setTextColor(
                        ViewUtils.getColor(
                                context,
                                if (isInverted) R.color.toolbar_text_inverted else R.color.toolbar_text
                        )
                )
                titleView.setTextSizeCompat(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size)
                )
                titleView.maxLines = 2
                // The font lookup is skipped in the layout editor preview.
                if (!isInEditMode) {
                    titleView.setTypeface(ResourcesCompat.getFont(context, R.font.toolbar_title_font))
                }
                // Auto-sizes between the minimum and normal title sizes in 1-pixel steps; unit 0
                // is COMPLEX_UNIT_PX, matching the pixel dimensions.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        titleView,
                        resources.getDimensionPixelSize(R.dimen.toolbar_title_min_text_size),
                        resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size),
                        1,
                        0
                )
            }
            addView(titleView, Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ))
            this.uiTitleView = titleView
            // Applied only after uiTitleView is set, since setTitle writes only to it.
            title = uiTitle
        }

        if (hasPersonalize) {
            // Inflated without attaching, then added with explicit end-aligned params.
            val personalizeButton = LayoutInflater.from(context).inflate(R.layout.toolbar_personalize_button, this, false) as ImageView
            this.personalizeButton = personalizeButton
            val personalizeButtonLayoutParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL
            )
            addView(personalizeButton, personalizeButtonLayoutParams)
        }
    }

    /**
     * Called at construction and again from configure. Enabled navigation shows a back arrow,
     * white when inverted else black, that navigates up; disabled navigation clears the icon. Up
     * mode puts a read-more view in place of the custom title and moves menu items to the
     * overflow.
     */
    private fun setupNavigation() {
        if (isNavigationEnabled()) {
            navigationIcon = ColorResolver.tint(
                    ViewUtils.getDrawable(context, R.drawable.ic_toolbar_back),
                    if (isInverted) Color.WHITE else Color.BLACK
            )
            setNavigationContentDescription(R.string.toolbar_navigate_up)
            setNavigationOnClickListener(View.OnClickListener { onNavigationClicked(this@FLToolbar) })
        } else {
            navigationIcon = null
        }

        if (uiUpEnabled) {
            val upView = LayoutInflater.from(context).inflate(R.layout.toolbar_up_view, this, false)
            upView.findViewById<FLTextView>(R.id.toolbar_up_text).apply {
                text = TextHelper.readMoreText(this@FLToolbar.context)
                setTextColor(if (isInverted) Color.WHITE else Color.BLACK)
            }
            upView.setOnClickListener { onUpClicked(this@FLToolbar) }
            replaceTitleView(upView,
                    Toolbar.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                    )
            )
            showReaderModeItem()
        } else {
            // Without up mode, any logo is cleared.
            logo = null
        }
    }

    fun getDividerEnabled(): Boolean {
        return iDividerEnabled
    }

    /**
     * Repaints with the current color; the divider shows or hides on the next draw.
     */
    fun setDividerEnabled(enabled: Boolean) {
        iDividerEnabled = enabled
        invalidateDivider()
    }

    fun isNavigationEnabled(): Boolean {
        return uiNavigationEnabled
    }

    /**
     * Menu item ids shared by the menu builders and click handlers; the public ones are read
     * outside this class.
     */
    companion object {

        val likeItemId = R.id.menu_item_like

        private val replyItemId = R.id.menu_item_reply

        val shareItemId = R.id.menu_item_share

        private val shareLinkItemId = R.id.menu_item_share_link

        private val authorItemId = R.id.menu_item_author

        private val readerModeItemId = R.id.menu_item_reader_mode

        /**
         * Exposed to Java as a plain static field.
         */
        @JvmField
        val detailsItemId = R.id.menu_item_details

        private val viewOnWebItemId = R.id.menu_item_view_on_web

        private val muteItemId = R.id.menu_item_mute

        private val dismissItemId = R.id.menu_item_dismiss

        private val markUnreadItemId = R.id.menu_item_mark_unread

        /**
         * One LayoutParams instance reused for every custom title in every toolbar.
         */
        private val customTitleLayoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)

        /**
         * Runs before the superclass constructor, so it reads the attributes itself instead of
         * using fields. Accent wins over inverted: with both set, the theme is
         * ToolbarTheme_Accent. Unlike readAttributes, it does not consult the theme's
         * toolbarInverted flag.
         */
        private fun themedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0).run {
                val inverted = getBoolean(R.styleable.FLToolbar_inverted, false)
                val accent = getBoolean(R.styleable.FLToolbar_accentIcons, false)
                recycle()

                return ContextThemeWrapper(context, when {
                    accent -> R.style.ToolbarTheme_Accent
                    inverted -> R.style.ToolbarTheme_Inverted
                    else -> R.style.ToolbarTheme
                })
            }
        }
    }
}
