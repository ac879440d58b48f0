/*
 * Collects the actions a section screen can trigger and hands each to the helper that carries it
 * out, passing this section, the host activity and, where needed, the content view. Most item
 * actions also pass whether navFromItem is a sponsored storyboard, along with usageFilter. Before
 * some navigations the optional model is updated: a page view is counted and the section is
 * flagged. Optional callbacks for subsection selection and muted sources let the owner react, and
 * each one runs only when it was supplied.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import events.EditionChangedEvent
import app.followers.FollowersView
import app.resources.BoolResources
import app.resources.StringRes
import app.usage.UsageTracker2
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.PopupMenuHelper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.LayoutNavigator
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SectionEditor
import flipboard.gui.section.GroupMagazineInvites
import flipboard.gui.section.LessLikeThisOptions
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLinkRouter
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.SectionRequests
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory

class SectionActions(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionState?,
    private val navFromItem: FeedItem?,
    private val contentView: View,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    val similarArticleHandler: SimilarArticleHandler?,
) {
    /**
     * Starts as null and is forwarded unchanged to tracking and navigation calls.
     */
    private var usageFilter: UsageEvent.Filter? = null

    /** Shows the invite prompt of a group magazine the user was listed for, once the section is on screen. */
    inner class GroupMagazineInvitePrompt {
        /**
         * Only true does anything, so callers can pass every visibility change and only activation
         * checks the invite listing.
         */
        fun setActive(active: Boolean) {
            if (active) GroupMagazineInvites.showPromptIfListed(activity, section)
        }
    }

    /**
     * Null for sections that are not groups, so the invite prompt exists only where group invites
     * apply.
     */
    val groupMagazineInvites: GroupMagazineInvitePrompt? = if (section.isGroup) GroupMagazineInvitePrompt() else null

    fun share(navFrom: String) {
        SocialActions.shareSection(activity, section, navFrom)
    }

    /** Flips the section's own link into one of the user's magazines. */
    fun flip(navFrom: String) {
        // The flip event is logged with navFrom and the filter before the flip sheet opens on the
        // section's source URL.
        UsageTracker2.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.flip, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.filter, usageFilter)
            .submit()
        SocialActions.openFlipSheet(activity, section, section.meta.sourceURL, navFrom)
    }

    fun refreshSection() {
        FeedItemHandler.refresh(section, true)
    }

    fun openLayoutItem(item: FeedItem) {
        SocialActions.openItemInLayout(item, section, activity, "layout_item", false)
    }

    fun openLayout() {
        LayoutNavigator.open(activity, section, "layout")
    }

    fun openMagazineCover() {
        IntentFactory.openMagazine(activity, section.remoteId, "magazine_cover")
    }

    fun openItemOptions(item: FeedItem, itemView: View) {
        SocialActions.openItemMenu(
            activity = activity,
            view = itemView,
            section = section,
            item = item,
            navFrom = navContext,
            listener = null as SocialActions.OptionsOverflowMenuListener?,
            contentView = contentView,
            options = BoolResources.menuOption,
            isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard() ?: false,
            usageEventName = usageFilter
        )
    }

    fun openSectionFrom(navFrom: String) {
        SocialActions.fetchSectionLink(activity, section, navFrom, BoolResources.menuOption)
    }

    fun openItemInSection(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // Counts a page view only when there is a model and it already holds an entry for this
        // section; no missing entry is created.
        model?.sectionStates?.get(section)?.also { it.pageViews += 1 }
        // Every item except a SectionLinkItem flags this section in sectionFlags, while a section
        // link only adds to the page-view count.
        if (item !is SectionLinkItem)  {
            model?.sectionFlags?.put(section, true)
        }
        // Opens in the current task, after the model updates above.
        SectionItemOpener.openItem(
            item,
            section,
            0,
            activity = activity,
            openInNewTask = false,
            itemView = itemView,
            navFrom = navFrom,
            isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard() ?: false,
            filter = usageFilter
        )
        // The similar-article handler is told only after the open call, and it receives the legacy
        // FeedItem, not the wrapper.
        similarArticleHandler?.onItemOpened(item.legacyItem)
    }

    fun openItemForLikes(item: FeedItem, itemForLikes: FeedItem, itemView: View) {
        // item is the one that was tapped and itemForLikes is the one whose likes are shown, with
        // this section as the origin.
        SocialActions.likeItem(
            activity = activity,
            navigationFrom = section,
            clickedOnItem = item,
            item = itemForLikes,
            referringCrumb = navContext,
            view = itemView,
            isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard() ?: false,
            usageEventName = usageFilter
        )
    }

    /**
     * navFrom falls back to the navigation context given at construction.
     */
    fun openSubsection(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLinkRouter.Builder.create(link).open(
            activity,
            navFrom,
            filter = usageFilter
        )
    }

    fun startMuteActivity() {
        // The callback ignores the result it receives and always calls notifyMutedSourcesChanged
        // when one was supplied.
        activity.startActivityForResultWithCallback(
            Intent(activity, MuteActivity::class.java),
            23423
        ) { _, _, _ -> notifyMutedSourcesChanged?.invoke() }
    }

    fun handleMenuAction(metricType: String) {
        // A metricType that matches no branch does nothing.
        when (metricType) {
            "follower" -> {
                // Needs a non-null section.userId because of the !!, whereas the packageCount and
                // videos branches skip quietly when it is null.
                BottomSheetDialog(activity).apply {
                    setContentView(
                        FollowersView(activity, section.userId!!, section.authorName).build()
                    )
                    show()
                }
            }

            "packageCount" ->
                section.userId?.let {
                    // %2F is an escaped slash inside the remote id, so userId 42 gives
                    // flipboard/list%2Fpackage%2F42.
                    SectionLinkRouter.Builder.createFromRemoteId("flipboard/list%2Fpackage%2F$it").open(
                        activity,
                        "profile"
                    )
                }

            "magazineCount" -> IntentFactory.openMagazines(activity, section, "profile")
            "favorite" -> IntentFactory.openFavorites(activity, section.userId, "profile")
            "videos" ->
                section.userId?.let {
                    SectionLinkRouter.Builder.createFromRemoteId("flipboard/list%2Fvideos%2F$it").open(
                        activity,
                        "profile"
                    )
                }
        }
    }

    fun openOptOut(groupItem: FranchiseItem<FeedItem>) {
        val headerTitle = groupItem.title
        val optOutLink = groupItem.legacyItem.optOutSectionLink
        // The hide-franchise dialog opens only when the group has both a title and an opt-out
        // link; otherwise nothing happens.
        if (headerTitle != null && optOutLink != null) {
            SectionEditor.showHideFranchiseDialog(
                activity,
                section,
                groupItem.legacyItem,
                optOutLink,
                headerTitle
            )
        }
    }

    fun showItemMenu(
        item: FeedItem,
        overflowButton: View,
        itemView: View,
        primaryFlag: Boolean,
        secondaryFlag: Boolean,
        tertiaryFlag: Boolean
    ) {
        // The arguments are positional: secondaryFlag comes before primaryFlag, and the literal
        // true follows tertiaryFlag.
        LessLikeThisOptions.showOverflowMenuFull(
            activity,
            overflowButton,
            item,
            section,
            itemView,
            contentView,
            BoolResources.menuOption,
            secondaryFlag,
            primaryFlag,
            tertiaryFlag,
            true,
            navFromItem?.isSponsoredStoryboard() ?: false,
            usageFilter
        )
    }

    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        FlipboardManager.instance.audioController.apply {
            // Tapping the item that is playing pauses it, and any other item starts playing with
            // this section as context.
            if (isPlayingItem(audioItem)) {
                pause()
            } else {
                startPlayback(audioItem, section, usageFilter)
            }
        }
    }

    fun showSectionMenu(anchorView: View, navFrom: String) {
        // When a parent section exists, the menu acts on the parent rather than on this section.
        val target = parentSection ?: section
        // The branches are tried in order and the first match wins, so a dynamic-feed magazine
        // gets only the refresh popup, and a section that matches no branch shows no menu.
        when {
            target.meta.dynamicFeed -> PopupMenuHelper(activity, anchorView).apply {
                // Refresh fetches the target's feed again and subscribes an EditionChangedEvent to
                // the request.
                addItemWithId(StringRes.REFRESH) { SectionRequests.fetchFeed(target).subscribe(EditionChangedEvent()) }
                show()
            }
            target.isMagazine -> {
                val magazine =
                    FlipboardManager.instance.user.findMagazine(target.meta.magazineTarget) ?: return
                MagazineActions.showSectionMenu(
                    activity,
                    target,
                    magazine,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom
                )
            }
            // Because this test runs before the board test, a section that passes both gets the
            // options sheet instead of the customizer.
            target.isBoardWithoutRootTopic ->
                SectionEditor.showSectionOptions(
                    activity,
                    target,
                    UsageEvent.MethodEventData.cover,
                    navFrom
                )
            target.isCoverStories || target.isBoard || target.isTopicFeed ->
                BoardCustomizePresenter.show(
                    activity,
                    target,
                    UsageEvent.MethodEventData.cover,
                    navFrom
                )
        }
    }

    fun openItemDetail(item: FeedItem) {
        // Here usageFilter is passed as navFrom and navContext as referringCrumb.
        SocialActions.openItemDetail(
            activity = activity,
            item = item,
            sectionNav = section,
            referringCrumb = navContext,
            navFrom = usageFilter,
            isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard() ?: false
        )
    }

    fun openSectionPage(navFrom: String) {
        // The section is flagged in the model before it opens, in the same way as item opens other
        // than section links.
        model?.sectionFlags?.put(section, true)
        SocialActions.openSection(activity, section, navFrom)
    }

    fun notifySubsectionSelected(subsection: ValidSectionLink) {
        // Does nothing when no subsection callback was supplied.
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openUrl(url: String) {
        // With no app able to handle ACTION_VIEW for the URL, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
