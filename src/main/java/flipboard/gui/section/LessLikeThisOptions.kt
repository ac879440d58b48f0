/*
 * Builds the action sheets opened from a feed item's overflow button: the full overflow menu, the
 * less-like-this sheet, the report sheet with its sub-sheets, and an off-topic topic picker. Rows
 * get click handlers, mostly small Function classes or lambdas that capture the activity, item,
 * section, navFrom and filter. Confirm handlers apply the collected choices (mutes, unfollows,
 * board updates, server reports), and several actions post a User2.ContentUpdateEvent on the
 * user's event bus. observeItemActions listens to that bus and shows the snackbar or undo dialog,
 * so the sheets and the feedback UI are linked only through those events. Usage events are
 * submitted when a sheet opens, when it is cancelled and when choices are applied.
 */
package flipboard.gui.section

import android.view.View
import app.ui.ActionListItemViewHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import java.util.concurrent.atomic.AtomicReference
import app.resources.BoolResources
import app.resources.ColorRes
import app.resources.StringRes
import events.EditionChangedEvent
import util.ViewUtils
import android.widget.TextView
import flipboard.R
import flipboard.gui.ConfirmDialog
import flipboard.model.toValidSectionLink
import app.ui.ActionSheet
import app.ui.withHashPrefix
import app.ui.linkifySpannable
import app.ui.canSaveImage
import app.ui.ImageSaver
import util.DisplayUtils
import app.ui.SocialActions
import util.bindToActivity
import analytics.UsageEvents
import app.ui.SnackbarHelper
import util.StringFormatter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

object LessLikeThisOptions {
    /**
     * Adapts a single toggle into the two-flag mute callback by passing the value as the domain
     * flag and false as the author flag. addMuteRow shows either a domain row or an author row,
     * never both, so the fixed false never clears a real author choice.
     */
    private class FirstValueCallback(private val callback: (Boolean, Boolean) -> Unit)
        : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            callback(p1, false)
        }
    }

    /**
     * Same adapter as FirstValueCallback, but the toggle value goes to the author flag and the
     * domain flag is always false.
     */
    private class SecondValueCallback(private val callback: (Boolean, Boolean) -> Unit)
        : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            callback(false, p1)
        }
    }

    /**
     * Stores the two mute flags for showLessLikeThis, whose confirm listener reads them later.
     * That caller passes the domain reference first, so (true, false) means mute the domain.
     */
    private class BooleanPairSetter(
        private val first: AtomicReference<Boolean?>,
        private val second: AtomicReference<Boolean?>
    ) : Function2<Boolean, Boolean, Unit> {
        override fun invoke(a1: Boolean, a2: Boolean) {
            first.set(a1)
            second.set(a2)
        }
    }

    /**
     * Selected here means the row's button was tapped to unfollow (see addSectionLinkRow), so the
     * set collects the sections that the confirm handler unfollows.
     */
    private class SectionSelectionListener(
        private val selectedSections: MutableSet<Section>,
        private val section: Section
    ) : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            if (p1) {
                selectedSections.add(section)
            } else {
                selectedSections.remove(section)
            }
        }
    }

    /**
     * Multi-select row for the off-topic sheet. The item view's selected flag holds the state;
     * each tap flips it, and the title colour, the check icon and selectedTopics all follow it.
     */
    private class ActionItemToggle(
        private val activity: FlipboardActivity,
        private val selectedTopics: MutableSet<TopicOption>,
        private val topic: TopicOption
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(actionItemViewHolder: ActionListItemViewHolder) {
            val view = actionItemViewHolder.itemView
            // The row is not dismissed on tap (dismissOnClick = false in showOffTopicStatic), so a
            // second tap on the same row undoes the first.
            view.isSelected = !view.isSelected
            val selected = view.isSelected
            actionItemViewHolder.titleView.setTextColor(
                if (selected) {
                    ViewUtils.getColorCompat(activity, ColorRes.option_selected)
                } else {
                    ViewUtils.getThemeColor(activity, BoolResources.option_unselected)
                }
            )
            actionItemViewHolder.selectedIconView.visibility = if (selected) {
                View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift
                // when the row is toggled.
                View.INVISIBLE
            }
            if (selected) {
                selectedTopics.add(topic)
            } else {
                selectedTopics.remove(topic)
            }
        }
    }

    /**
     * Opens the off-topic picker with the topics that showReportOptions built from the item; the
     * tapped holder is ignored.
     */
    private class ActionItemsUpdater(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val topics: List<TopicOption>
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            showOffTopicStatic(activity, item, section, navFrom, topics)
        }
    }

    /**
     * Used by addTopicRows for the less-like-this toggle: the set it fills becomes selectedTopics,
     * which the confirm handler sends as topic disinterest.
     */
    private class FeedSectionLinkSelectionListener(
        private val selectedLinks: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            if (p1) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    /**
     * Used by addTopicRows for the mute button: the set it fills becomes topicsToMute, which the
     * confirm handler removes from the board.
     */
    private class FeedSectionLinkToggleListener(
        private val selectedLinks: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
            if (p1) {
                selectedLinks.add(link)
            } else {
                selectedLinks.remove(link)
            }
        }
    }

    private class ValidSectionLinkOpener(
        private val activity: FlipboardActivity,
        private val navFrom: String
    ) : Function1<ValidSectionLink, Unit> {
        override fun invoke(p1: ValidSectionLink) {
            // Opens the section link tapped in the linkified reason text, tagged with the navFrom
            // of the sheet that shows it.
            SectionLinkRouter.create(p1).open(activity, navFrom)
        }
    }

    /**
     * Action-mode domain row (hasOptionsToShow = true): one tap reports "mute domain" straight
     * away, with no toggle or confirm step.
     */
    private class TrueFalseCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            callback(true, false)
        }
    }

    /**
     * Action-mode author row: one tap reports "mute author" straight away.
     */
    private class FalseTrueCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            callback(false, true)
        }
    }

    /**
     * Opens the feedback dialog. Its positive and negative buttons log an item report with success
     * 1 or 0 and target_id "offensive".
     */
    private class OffensiveReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            // Title and usage type are the same string here; IntrusiveAdsReportAction is the case
            // where they differ.
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "offensive", "offensive", filter = filter
            )
        }
    }

    private class NsfwReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "nsfw", "nsfw", filter = filter
            )
        }
    }

    private class ObjectionableReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "objectionable", "objectionable", filter = filter
            )
        }
    }

    private class SectionReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.showReportStatic(activity, item, section, navFrom, filter)
        }
    }

    private class IntrusiveAdsReportAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            // Passes "intrusive_ad" as the usage type, which differs from the title, and false so
            // the dialog omits the thumbs up/down controls.
            LessLikeThisOptions.showFeedbackStatic(
                activity, item, section, navFrom, "intrusiveads", "intrusive_ad", false, filter
            )
        }
    }

    /**
     * Acts without a dialog: sends a paywall report to the server, logs a successful show_less
     * with method "paywall", then posts REPORT_PAYWALL so observeItemActions shows the
     * confirmation snackbar.
     */
    private class PaywallReportAction(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            ViewUtils.applySchedulers(
                FlipboardManager.instance.flapClient.reporter.reportItem(
                    item.feedItemSocialId,
                    item.sectionIdToReportWhenFlagged ?: section.remoteId,
                    item.sourceURL,
                    "paywall"
                )
            ).subscribe(EditionChangedEvent())

            LessLikeThisOptions.submitShowLessEvent(item, section, true, "paywall", null, navFrom, filter)

            FlipboardManager.instance.user.eventBus.post(
                User2.ContentUpdateEvent(User2.UserActionType.REPORT_PAYWALL, item)
            )
        }
    }

    private class InfringeCopyrightAction(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?,
        private val activity: FlipboardActivity
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.submitReportStatic(item, section, true, "infringe_copyright", navFrom, filter)
            IntentFactory.openWebPage(
                activity,
                activity.getString(StringRes.copyright_title),
                ConfigSettings.getConfigSetting().copyrightUrl,
                navFrom
            )
        }
    }

    private class InfringeTrademarkAction(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val filter: UsageEvent.Filter?,
        private val activity: FlipboardActivity
    ) : Function1<ActionListItemViewHolder, Unit> {
        override fun invoke(p1: ActionListItemViewHolder) {
            LessLikeThisOptions.submitReportStatic(item, section, true, "infringe_ip", navFrom, filter)
            IntentFactory.openWebPage(
                activity,
                activity.getString(StringRes.trademark_title),
                ConfigSettings.getConfigSetting().trademarkUrl,
                navFrom
            )
        }
    }


    /**
     * Topic offered in the off-topic picker. The remote id goes into the server report, and the
     * title is used for the row label and the usage event's target id.
     */
    class TopicOption(private val remoteId: String, private val title: String) {
        fun getRemoteId(): String = remoteId
        fun getTitle(): String = title
    }

    /**
     * Inflates a row with a name, an action button and an optional mute button.
     * toggledActionStringId is the label shown while the row is not selected, and
     * untoggledActionStringId while it is. Example from addSectionLinkRow (unfollow, follow): the
     * row first reads "Unfollow"; a tap selects it, greys the name, relabels it "Follow" and calls
     * actionButtonClicked(true); a second tap reverses all of this and calls it with false.
     */
    private fun createTopicRow(
        activity: FlipboardActivity,
        ad: ActionSheet,
        topicName: CharSequence,
        toggledActionStringId: Int,
        untoggledActionStringId: Int,
        showMuteButton: Boolean = false,
        actionButtonClicked: (Boolean) -> Unit,
        muteButtonClicked: ((Boolean) -> Unit)? = null,
    ): View {
        val customView = ad.inflateLayout(R.layout.option_less_like_this_topic_item)
        val nameTextView: TextView = customView.findViewById(R.id.topic_name)
        nameTextView.text = topicName
        val muteButton: TextView = customView.findViewById(R.id.disinterest_topic_mute)
        // The mute button appears only when topic customization is enabled and the caller asks for
        // it. Its selected state is separate from the row's, so muting and the action toggle can
        // be combined.
        if (FlipboardManager.instance.isTopicCustomizationEnabled() && showMuteButton) {
            muteButton.setOnClickListener {
                muteButton.isSelected = !muteButton.isSelected
                // Label shows the opposite action: once muted it reads "unmute".
                muteButton.text = activity.getString(if (muteButton.isSelected) R.string.unmute else R.string.mute)
                muteButtonClicked?.invoke(muteButton.isSelected)
            }
            muteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.GONE
        }
        val actionButton: TextView = customView.findViewById(R.id.topic_select)
        actionButton.setText(toggledActionStringId)
        actionButton.setOnClickListener {
            customView.isSelected = !customView.isSelected
            val selected = customView.isSelected
            nameTextView.setTextColor(
                if (selected) ViewUtils.getColor(activity, R.color.gray_medium)
                else ViewUtils.getThemeColor(activity, R.attr.textPrimary)
            )
            actionButton.text = activity.resources.getString(if (!selected) toggledActionStringId else untoggledActionStringId)
            actionButtonClicked(selected)
        }
        return customView
    }

    /**
     * Mutes the item's author and logs a show_less event with method mute_profile. Does nothing,
     * not even the event, when no author link can be found.
     */
    internal fun muteAuthorProfile(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filter: UsageEvent.Filter? = null,
    ) {
        val author: FeedSectionLink?
        if (feedItem.getService() != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
            author = FeedSectionLink()
            author.userID = feedItem.userid
            author.username = feedItem.authorUsername
            author.title = feedItem.authorDisplayName
            author.service = feedItem.getService()
        } else {
            author = feedItem.authorSectionLink
        }
        if (author != null) {
            FlipboardManager.instance.user.muteAuthor(author)
            if (author.userID != null) {
                val user = FlipboardManager.instance.user
                // The profile section is found among the user's own sections by the remote id
                // derived from the user id, so authors without a user id are muted but never
                // unfollowed.
                val authorSection = user.getSectionById(Section.userRemoteId(author.userID))
                // A muted author's profile is also unfollowed
                if (authorSection != null && authorSection.isFollowing) {
                    FlipboardManager.instance.user.unfollowSection(authorSection, true, navFrom, null, null)
                }
            }
            submitShowLessEvent(feedItem, section, true, UsageEvent.MethodEventData.mute_profile.name, null, navFrom, filter)
        }
    }

    /**
     * Both dialog buttons submit an item report with the same usage type; the positive button
     * records success 1 and the negative button records 0.
     */
    internal fun showFeedbackStatic(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        title: String,
        usageType: String,
        showThumbsUpDown: Boolean = true,
        filter: UsageEvent.Filter? = null,
    ) {
        val positiveListener = View.OnClickListener {
            submitReportStatic(feedItem, section, true, usageType, navFrom, filter)
        }
        val negativeListener = View.OnClickListener {
            submitReportStatic(feedItem, section, false, usageType, navFrom, filter)
        }
        SocialActions.Feedback.show(activity, section, feedItem, title, showThumbsUpDown, positiveListener, negativeListener)
    }

    /**
     * Logs an item report event. usageType becomes target_id and may be null: cancel listeners
     * pass null with success false. The filter is attached only when present.
     */
    internal fun submitReportStatic(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        usageType: String?,
        navFrom: String?,
        filter: UsageEvent.Filter?,
    ) {
        val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, usageType)
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter)
        }
        event.submit()
    }

    /**
     * Second-level report sheet. Each choice logs a success and opens a web form; cancelling logs
     * a failed report with no target.
     */
    internal fun showReportStatic(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filter: UsageEvent.Filter?,
    ) {
        val ad = ActionSheet.from(activity)
        ad.addItem(R.string.report_copyright, onClick = InfringeCopyrightAction(feedItem, section, navFrom, filter, activity))
        ad.addItem(R.string.report_trademark, onClick = InfringeTrademarkAction(feedItem, section, navFrom, filter, activity))
        ad.setOnCancelListener {
            submitReportStatic(feedItem, section, false, null, navFrom, filter)
        }
        ad.show()
    }

    /**
     * Multi-select picker of related topics. Taps only toggle rows; nothing is sent until confirm.
     */
    internal fun showOffTopicStatic(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        relatedTopics: List<TopicOption>,
    ) {
        val selectedTopics = mutableSetOf<TopicOption>()
        val ad = ActionSheet.from(activity)
        ad.addHeader(activity.getString(R.string.feed_item_off_topic_sub_header))
        for (topic in relatedTopics) {
            // Formats each topic title into the off-topic button text, so there is one row per
            // related topic in list order.
            val label = StringFormatter.format(activity.resources.getString(R.string.button_text_off_topic_format, topic.getTitle()))
            ad.addTextItem(label, dismissOnClick = false, onClick = ActionItemToggle(activity, selectedTopics, topic))
        }
        ad.setOnConfirmClickListener {
            // Titles are joined with commas in the set's insertion order, for example
            // "Tech,Science" when Tech was picked first; no picks gives an empty string, which
            // submitShowLessEvent then leaves out.
            val topicTitles = selectedTopics.map { it.getTitle() }.joinToString(",")
            submitShowLessEvent(feedItem, section, selectedTopics.isNotEmpty(), "off_topic", topicTitles, navFrom)
            for (topic in selectedTopics) {
                // Community sections report the post to the group ("reportGroupPost"); other
                // sections send a plain "offtopic" report. One request is sent per selected topic.
                val type = if (section.isCommunity) "reportGroupPost" else "offtopic"
                val request = FlipboardManager.instance.flap.client()
                    .reportOffTopic(feedItem.getFeedItemSocialId(), topic.getRemoteId(), feedItem.getSourceURL(), type)
                ViewUtils.subscribeOnIo(request).subscribe(EditionChangedEvent())
            }
            // The snackbar event is posted only when at least one topic was picked, although the
            // show_less event above is logged either way, with success false when nothing was
            // picked.
            if (selectedTopics.isNotEmpty()) {
                FlipboardManager.instance.user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.OFF_TOPIC, feedItem))
            }
            ad.dismiss()
        }
        ad.show()
    }

    @JvmStatic
    @JvmOverloads
    fun showOverflowMenuFull(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        sourceView: View? = null,
        targetView: View? = null,
        itemPosition: Int = 0,
        showLike: Boolean = false,
        showAddToMagazine: Boolean = false,
        showShare: Boolean = false,
        muteDefault: Boolean = false,
        commentPublic: Boolean = false,
        filter: UsageEvent.Filter? = null,
    ) {
        // The tap is logged before the sheet is built, so it counts even if the sheet is
        // dismissed.
        UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val ad = ActionSheet.from(activity)
        // The same reason text is shown as this sheet's subheader and passed on to the
        // less-like-this sheet.
        val reasonText = getReasonText(activity, item, section, "layout_overflow")
        if (reasonText != null) {
            ad.addSubheader(reasonText)
        }
        val isNotGuest = !FlipboardManager.instance.user.isGuest()
        // Guests get no like row, and neither do items without a like target. Label and icon
        // reflect the current like state, so the row works as a toggle.
        if (showLike && isNotGuest) {
            val likeItem = item.itemForFlipboardLike
            if (likeItem != null) {
                ad.addActionRes(
                    if (likeItem.isLiked) R.string.dismiss_view_controller_unlike else R.string.dismiss_view_controller_like,
                    icon = if (likeItem.isLiked) R.drawable.ic_liked else R.drawable.ic_like,
                ) {
                    SocialActions.likeItem(activity, section, item, likeItem, "layout_overflow", anchor, false, filter)
                }
            }
        }
        // Kotlin's && binds tighter than ||, so the condition reads: not an ad, and either
        // show-less is enabled for this section or the item can be muted.
        if (item.flintAd == null && (FlipboardManager.instance.isShowLessEnabled() && section.supportsLessLikeThis || item.canMute)) {
            ad.addActionRes(R.string.less_like_this_button_text, icon = R.drawable.ic_more) {
                showLessLikeThis(activity, item, section, reasonText, "layout_overflow", filter)
            }
            // true selects action mode: the mute row acts on tap, with no confirm step. Its
            // callback mutes the domain and posts MUTED_ITEM, which opens the undo dialog in
            // observeItemActions, or mutes the author profile.
            addMuteRow(activity, ad, item, true) { muteDomain, muteAuthor ->
                if (muteDomain) {
                    submitShowLessEvent(item, section, true, "mute_domain", null, "layout_overflow_root", filter)
                    FlipboardManager.instance.user.muteDomain(item.sourceDomain)
                    FlipboardManager.instance.user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.MUTED_ITEM, item))
                }
                if (muteAuthor) {
                    muteAuthorProfile(item, section, "layout_overflow_root", filter)
                }
            }
        }
        // Add-to-magazine and share both require a shareable URL, in addition to the caller's
        // flags.
        if (showAddToMagazine && item.canShareUrl()) {
            ad.addActionRes(R.string.icon_text_add_to_magazine, icon = R.drawable.ic_addtomagazine) {
                SocialActions.addToMagazine(activity, sourceView, section, item, "layout_overflow", null, targetView, itemPosition, filter = filter)
            }
        }
        if (showShare && item.canShareUrl()) {
            ad.addActionRes(R.string.share_external_action, icon = R.drawable.ic_share) {
                SocialActions.share(activity, item, section, "layout_overflow", filter, commentPublic = commentPublic)
            }
        }
        ad.addActionRes(R.string.button_text_view_on_web, icon = R.drawable.ic_openinsafari) {
            IntentFactory.openWebPage(activity, item.title, item.sourceURL, "layout_overflow")
            val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.getService())
            event.set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
            if (filter != null) {
                event.set(UsageEvent.CommonEventData.filter, filter)
            }
            event.submit()
        }
        ad.addActionRes(R.string.copy_link, icon = R.drawable.ic_copy_to_clipboard) {
            DisplayUtils.copyToClipboard(activity, item.sourceURL)
            activity.toaster().showSuccess(activity.getString(R.string.copy_to_clipboard_succeeded))
        }
        // The save-image row is offered only when the item has an image that canSaveImage accepts.
        if (item.canSaveImage()) {
            ad.addActionRes(R.string.image_save_action, icon = R.drawable.ic_image_download) {
                ImageSaver.saveImage(activity, item, section)
            }
        }
        // The report row is added unconditionally, before the owner-only rows.
        ad.addActionRes(R.string.report_action, icon = R.drawable.report) {
            showReportOptions(activity, item, section, "layout_overflow", filter)
        }
        val isOwnedByUser = section.isOwnedBy(FlipboardManager.instance.user)
        val itemIsByUser = item.isAuthor(FlipboardManager.instance.user)
        val editableText = item.captionText
        // Editing requires caption text and either ownership of the section or authorship of the
        // item. In community sections the same row is labelled as feedback.
        if ((isOwnedByUser || itemIsByUser) && editableText != null) {
            ad.addActionRes(
                if (section.isCommunity) R.string.icon_text_send_feedback else R.string.overflow_menu_edit_post_text,
                icon = R.drawable.ic_edit_post,
            ) {
                SocialActions.editPost(activity, item, section)
            }
            // Delete is limited to section owners; the item's own author does not get it.
            if (isOwnedByUser) {
                ad.addActionRes(R.string.delete, icon = R.drawable.ic_delete_post) {
                    SocialActions.deletePost(item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }
        ad.show()
    }

    /**
     * Adds a follow-toggle row only when the link matches a section the user already has, by
     * remote id; otherwise nothing is added. Topic sections get a hash prefix on the title.
     */
    private fun addSectionLinkRow(
        activity: FlipboardActivity,
        ad: ActionSheet,
        followedSections: MutableSet<Section>,
        sectionLink: FeedSectionLink,
    ) {
        val section = FlipboardManager.instance.user.sections.firstOrNull { it.remoteId == sectionLink.remoteid }
        if (section != null) {
            var title: CharSequence = sectionLink.title
            if (section.isTopic) {
                title = sectionLink.title.withHashPrefix()
            }
            ad.addCustomView(
                createTopicRow(
                    activity, ad, title, R.string.unfollow, R.string.follow,
                    actionButtonClicked = SectionSelectionListener(followedSections, section),
                )
            )
        }
    }

    /**
     * Adds at most one row, muting either the domain or the author. The domain takes precedence:
     * the author row is considered only when the item can't be muted by domain. hasOptionsToShow =
     * true adds an action row that reports on tap; false adds a toggle row whose state is reported
     * on each change, so the caller applies it only on confirm.
     */
    private fun addMuteRow(
        activity: FlipboardActivity,
        ad: ActionSheet,
        feedItem: FeedItem,
        hasOptionsToShow: Boolean,
        onOptionsTapped: (Boolean, Boolean) -> Unit,
    ) {
        if (feedItem.canMute) {
            val nameText = StringFormatter.format(activity.getString(R.string.less_like_this_option_mute_domain, feedItem.sourceDomain))
            if (hasOptionsToShow) {
                ad.addAction(
                    nameText,
                    icon = ViewUtils.getDrawable(activity, R.drawable.ic_checkmark),
                    onActionClickListener = TrueFalseCallback(onOptionsTapped),
                )
            } else {
                ad.addCustomView(
                    createTopicRow(
                        activity, ad, nameText, R.string.mute, R.string.unmute,
                        actionButtonClicked = FirstValueCallback(onOptionsTapped),
                    )
                )
            }
        } else {
            val authorSectionLink = feedItem.authorSectionLink
            var authorDisplayName: String? = null
            val canMuteAuthor: Boolean
            // The item's own author fields are used only when it has a display name, a service,
            // and a username or user id; otherwise the author section link must supply all of
            // these. For example, an item with a display name but no service falls back to the
            // link, and with no link the author row is omitted.
            if (feedItem.authorDisplayName == null || feedItem.getService() == null
                || feedItem.authorUsername == null && feedItem.userid == null
            ) {
                if (authorSectionLink != null) {
                    authorDisplayName = authorSectionLink.authorDisplayName
                    canMuteAuthor = authorDisplayName != null && authorSectionLink.service != null
                            && (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                } else {
                    canMuteAuthor = false
                }
            } else {
                authorDisplayName = feedItem.authorDisplayName
                canMuteAuthor = true
            }
            if (canMuteAuthor) {
                val muteAuthorTitle = activity.getString(R.string.less_like_this_option_mute_domain, authorDisplayName)
                if (hasOptionsToShow) {
                    ad.addAction(
                        muteAuthorTitle,
                        icon = ViewUtils.getDrawable(activity, R.drawable.ic_checkmark),
                        onActionClickListener = FalseTrueCallback(onOptionsTapped),
                    )
                } else {
                    ad.addCustomView(
                        createTopicRow(
                            activity, ad, muteAuthorTitle, R.string.mute, R.string.unmute,
                            actionButtonClicked = SecondValueCallback(onOptionsTapped),
                        )
                    )
                }
            }
        }
    }

    /**
     * One row per related topic. Its action toggle feeds selectedTopics, and its mute button, when
     * shown, feeds topicsToMute.
     */
    private fun addTopicRows(
        activity: FlipboardActivity,
        ad: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        displayedSectionLinks: List<FeedSectionLink>,
        showMuteButton: Boolean,
    ) {
        // Topics already shown as section rows are skipped
        val relatedTopics = feedItem.relatedTopics.filter { topicLink ->
            displayedSectionLinks.firstOrNull { it.remoteid == topicLink.remoteid } == null
        }
        for (topicLink in relatedTopics) {
            ad.addCustomView(
                createTopicRow(
                    activity, ad, topicLink.title.withHashPrefix(),
                    R.string.less_like_this_option_on_topic_toggled, R.string.action_sheet_undo, showMuteButton,
                    FeedSectionLinkSelectionListener(selectedTopics, topicLink),
                    FeedSectionLinkToggleListener(topicsToMute, topicLink),
                )
            )
        }
    }

    /**
     * Fills the less-like-this sheet, which can take three paths. If the reason has both a board
     * link and a topic link, all boards are fetched and subsection rows are added. Otherwise, if
     * topic customization is enabled, the parent section's board info is fetched. Otherwise rows
     * are added at once. Row callbacks and the confirm listener share the local sets and flags
     * below.
     */
    private fun loadLessLikeThisOptions(
        ad: ActionSheet,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        parentSection: Section,
        navFrom: String,
    ) {
        val selectedSubsections = mutableSetOf<FeedSectionLink>()
        val topicsToMute = mutableSetOf<FeedSectionLink>()
        val followedSections = mutableSetOf<Section>()
        val selectedTopics = mutableSetOf<FeedSectionLink>()
        var isMuteAuthor = false
        var isMuteDomain = false
        // -1 means no board has been resolved; the confirm handler sends a board update only when
        // a version and a board id are both known.
        var boardVersion = -1
        val metaSectionLinks = feedItem.reason?.sectionLinks
        // == true turns a missing reason or link list into false.
        val hasTopicInReason = metaSectionLinks?.any { it.feedType == "topic" } == true
        val boardForReason = metaSectionLinks?.firstOrNull { it.feedType == "board" }
        // Board links are never shown as rows; the board is matched separately below.
        val displayedSectionLinks = metaSectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        var matchedBoardId: String? = null

        // Shared by the board-info path and the no-customization path. forceShowBoardRows only
        // controls whether topic rows get a mute button.
        fun addSectionsAndMuteOptions(forceShowBoardRows: Boolean) {
            for (sectionLink in displayedSectionLinks) {
                addSectionLinkRow(activity, ad, followedSections, sectionLink)
            }
            addTopicRows(activity, ad, feedItem, selectedTopics, topicsToMute, displayedSectionLinks, forceShowBoardRows)
            addMuteRow(activity, ad, feedItem, false) { muteDomainFlag, muteAuthorFlag ->
                isMuteDomain = muteDomainFlag
                isMuteAuthor = muteAuthorFlag
            }
        }

        if (boardForReason != null && hasTopicInReason) {
            ad.setLoading(true)
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flap.getBoards()))
                .doOnNext { response ->
                    ad.setLoading(false)
                    // Boards without a board id or remote id are dropped before matching, so they
                    // can never be the reason board.
                    val boardSections = response.results.filter { board ->
                        !board.boardId.isNullOrEmpty() && board.remoteid.isNotEmpty()
                    }
                    val reasonBoard = boardSections.firstOrNull { it.remoteid == boardForReason.remoteid }
                    if (reasonBoard != null) {
                        boardVersion = reasonBoard.version
                        matchedBoardId = reasonBoard.boardId
                        for (sectionLink in displayedSectionLinks) {
                            // Links that are subsections of the matched board get a "remove from
                            // board" toggle instead of the follow row.
                            val isSubsection = reasonBoard.subsections.any { it.remoteid == sectionLink.remoteid }
                            if (isSubsection) {
                                ad.addCustomView(
                                    createTopicRow(
                                        activity, ad, sectionLink.title.withHashPrefix(),
                                        R.string.less_like_this_option_topic_toggled, R.string.action_sheet_undo,
                                        actionButtonClicked = { selected ->
                                            if (selected) {
                                                selectedSubsections.add(sectionLink)
                                            } else {
                                                selectedSubsections.remove(sectionLink)
                                            }
                                        },
                                    )
                                )
                                continue
                            }
                            addSectionLinkRow(activity, ad, followedSections, sectionLink)
                        }
                    }
                }
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    ad.setLoading(false)
                    addTopicRows(
                        activity, ad, feedItem, selectedTopics, topicsToMute, displayedSectionLinks,
                        boardVersion != -1 && matchedBoardId != null,
                    )
                    addMuteRow(activity, ad, feedItem, false) { muteDomainFlag, muteAuthorFlag ->
                        isMuteDomain = muteDomainFlag
                        isMuteAuthor = muteAuthorFlag
                    }
                }
                .subscribe(EditionChangedEvent())
        } else {
            if (FlipboardManager.instance.isTopicCustomizationEnabled()) {
                ad.setLoading(true)
                val boardInfo = FlipboardManager.instance.flap.client().getBoardInfo(parentSection.boardId)
                ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(boardInfo))
                    .doOnNext { response ->
                        ad.setLoading(false)
                        val board = response.results.firstOrNull()
                        matchedBoardId = parentSection.boardId
                        // A missing board result defaults the version to 0, not -1, so mute
                        // buttons are enabled whenever the parent section has a board id. For
                        // example, no results and boardId "b1" gives boardVersion 0 and
                        // matchedBoardId "b1".
                        val version = board?.version ?: 0
                        boardVersion = version
                        addSectionsAndMuteOptions(version != -1 && matchedBoardId != null)
                    }
                    .unsubscribeOn(AndroidSchedulers.mainThread())
                    .doFinally { ad.setLoading(false) }
                    .subscribe(EditionChangedEvent())
            } else {
                addSectionsAndMuteOptions(false)
            }
        }

        // Applies every collected choice at once. If confirm is tapped while a board fetch is
        // still loading, boardVersion is still -1 and the board update is skipped.
        ad.setOnConfirmClickListener {
            val boardId = matchedBoardId
            if (boardVersion != -1 && boardId != null) {
                val subsectionsToRemove = selectedSubsections.map { it.remoteid }
                val topicsToRemove = topicsToMute.map { it.remoteid }
                // The update request is sent only when there is something to remove, with the
                // fetched version passed along with the board id.
                if (subsectionsToRemove.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                    val request = FlipboardManager.instance.flap.client()
                        .updateBoard(boardId, subsectionsToRemove, topicsToRemove, boardVersion)
                    ViewUtils.subscribeOnIo(request).subscribe(EditionChangedEvent())
                }
            }
            for (followedSection in followedSections) {
                val user = FlipboardManager.instance.user
                val adMetricValues = followedSection.adMetrics
                // The section's ad metric unfollow value is passed when the section has ad
                // metrics, otherwise null.
                user.unfollowSection(followedSection, true, navFrom, adMetricValues?.unfollow, null)
            }
            for (topic in selectedTopics) {
                val request = FlipboardManager.instance.flap.client()
                    .lessLikeThis("topic", topic.remoteid, parentSection.remoteId, System.currentTimeMillis(), false)
                ViewUtils.subscribeOnIo(request).subscribe(EditionChangedEvent())
            }
            val topicIds = selectedTopics.joinToString(",")
            // success reflects whether any topic was picked; the mute flags are logged as separate
            // events below.
            submitShowLessEvent(feedItem, parentSection, selectedTopics.isNotEmpty(), "not_interesting", topicIds, navFrom)
            if (isMuteDomain) {
                submitShowLessEvent(feedItem, parentSection, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
                FlipboardManager.instance.user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.MUTED_ITEM, feedItem))
            }
            if (isMuteAuthor) {
                muteAuthorProfile(feedItem, parentSection, navFrom)
            }
            // Disinterest in the item's URL is sent on every confirm, even when no row was
            // touched.
            FlipboardManager.instance.flap.client()
                .lessLikeThis("url", feedItem.getSourceURL(), parentSection.remoteId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(EditionChangedEvent())
            // DISINTEREST makes observeItemActions show the confirmation snackbar.
            FlipboardManager.instance.user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.DISINTEREST, feedItem))
            ad.dismiss()
        }
    }

    /**
     * Returns null when the section suppresses reasons, the item is an ad, neither the item nor
     * the section meta has a reason, or the reason has no text. The item's reason takes precedence
     * over the section's.
     */
    fun getReasonText(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String,
    ): CharSequence? {
        val suppressesReasons = section.suppressesReasons
        val isFlintAd = item.flintAd != null
        var text: CharSequence? = null
        if (!suppressesReasons && !isFlintAd) {
            val reason = item.reason ?: section.meta.reason
            if (reason != null) {
                val reasonText = reason.text
                if (reasonText != null) {
                    // Links that do not convert to a valid section link are dropped, and tapping a
                    // linked span opens its section.
                    val sectionLinks = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                    text = linkifySpannable(
                        reasonText, sectionLinks, ViewUtils.getThemeColor(activity, R.attr.textPrimary), null, true,
                        ValidSectionLinkOpener(activity, navFrom),
                    )
                }
            }
        }
        return text
    }

    /**
     * Shared logger for every show_less outcome. A null or empty targetId is omitted from the
     * event; the filter is attached only when given.
     */
    fun submitShowLessEvent(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        method: String,
        targetId: String?,
        navFrom: String?,
        filter: UsageEvent.Filter? = null,
    ) {
        val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            event.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter)
        }
        event.submit()
    }

    /**
     * Logs the tap, then builds either the full options sheet or, when show-less is off for this
     * section, a sheet with only the mute row. Cancelling logs a failed show_less in both cases.
     */
    fun showLessLikeThis(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        reason: CharSequence?,
        navFrom: String,
        filter: UsageEvent.Filter? = null,
    ) {
        val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter)
        }
        event.submit()
        val ad = ActionSheet.from(activity)
        if (reason != null) {
            ad.addSubheader(reason)
        }
        if (FlipboardManager.instance.isShowLessEnabled() && section.supportsLessLikeThis) {
            loadLessLikeThisOptions(ad, activity, feedItem, section, navFrom)
        } else {
            // The mute row's toggle state is kept in references so that the confirm listener can
            // read it after the row callbacks have written it.
            val isMuteAuthor = AtomicReference<Boolean?>(false)
            val isMuteDomain = AtomicReference<Boolean?>(false)
            addMuteRow(activity, ad, feedItem, false, BooleanPairSetter(isMuteDomain, isMuteAuthor))
            ad.setOnConfirmClickListener {
                // == true also covers a reference that holds null.
                if (isMuteDomain.get() == true) {
                    submitShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
                    FlipboardManager.instance.user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.MUTED_ITEM, feedItem))
                }
                if (isMuteAuthor.get() == true) {
                    muteAuthorProfile(feedItem, section, navFrom)
                }
                ad.dismiss()
            }
        }
        ad.setOnCancelListener {
            submitShowLessEvent(feedItem, section, false, "show_less", null, navFrom)
        }
        ad.show()
    }

    /**
     * Logs the tap and shows the report sheet; cancelling logs a failed report with no target.
     */
    fun showReportOptions(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filter: UsageEvent.Filter? = null,
    ) {
        val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter)
        }
        event.submit()
        val ad = ActionSheet.from(activity)
        val suppressesReasons = section.suppressesReasons
        val isFlintAd = feedItem.flintAd != null
        // The off-topic header appears only when the section allows reasons and the item is not an
        // ad.
        if (!suppressesReasons && !isFlintAd) {
            ad.addHeader(activity.getString(R.string.action_sheet_report_off_topic))
        }
        val relatedTopicOptions = feedItem.relatedTopics.map { link ->
            TopicOption(link.remoteid, link.title)
        }
        // The per-topic feedback row appears only when the item has related topics; it opens
        // showOffTopicStatic with them.
        if (relatedTopicOptions.isNotEmpty()) {
            ad.addItem(
                R.string.action_sheet_header_feedback_per_topic,
                onClick = ActionItemsUpdater(activity, feedItem, section, navFrom, relatedTopicOptions),
            )
        }
        // The paywall row appears only when the item's paywall flag is false.
        if (!feedItem.paywall) {
            ad.addItem(R.string.action_sheet_report_paywall, onClick = PaywallReportAction(feedItem, section, navFrom, filter))
        }
        ad.addItem(R.string.report_intrusive_ads, onClick = IntrusiveAdsReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_section, onClick = SectionReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_offensive, onClick = OffensiveReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_nsfw, onClick = NsfwReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_objectionable, onClick = ObjectionableReportAction(activity, feedItem, section, navFrom, filter))
        ad.setOnCancelListener {
            submitReportStatic(feedItem, section, false, null, navFrom, filter)
        }
        ad.show()
    }

    /**
     * Shows the feedback for content-update events posted on the user's bus: a snackbar for
     * disinterest, off-topic, paywall reports and flags, and an undo dialog for muted domains. The
     * subscription is bound to the activity, and the returned Disposable lets the caller end it
     * earlier.
     */
    fun observeItemActions(activity: FlipboardActivity, contentView: View): Disposable {
        val user = FlipboardManager.instance.user
        return user.eventBus.events().ofType(User2.ContentUpdateEvent::class.java).bindToActivity(activity).subscribe { event ->
            when (event.type) {
                User2.UserActionType.DISINTEREST,
                User2.UserActionType.OFF_TOPIC,
                User2.UserActionType.REPORT_PAYWALL -> {
                    SnackbarHelper.showMessage(contentView, activity, R.string.action_complete_we_will_remember, null)
                }
                User2.UserActionType.FLAGGED_ITEM -> {
                    SnackbarHelper.showMessage(contentView, activity, R.string.flag_success, null)
                }
                User2.UserActionType.MUTED_ITEM -> {
                    val titleText = StringFormatter.format(activity.getString(R.string.mute_successful), event.item.sourceDomain)
                    val messageText = StringFormatter.format(activity.getString(R.string.mute_successful_message), event.item.sourceDomain)
                    val dialog = ConfirmDialog.create(activity, titleText, messageText)
                    dialog.setNegativeButton(R.string.dismiss)
                    dialog.setPositiveButton(R.string.action_sheet_undo) {
                        // Undo unmutes only this item's domain, then posts UNMUTED_SOURCE, which
                        // the when below ignores, so no second dialog follows.
                        user.unmuteSourceDomains(listOf(event.item.sourceDomain))
                        user.eventBus.post(User2.ContentUpdateEvent(User2.UserActionType.UNMUTED_SOURCE, event.item))
                    }
                    dialog.show()
                }
                else -> {}
            }
        }
    }
}
