package flipboard.gui.section

import android.view.View
import android.widget.TextView
import flipboard.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.ConfirmDialog
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import rx.EditionChangedEvent
import app.ui.ActionSheet
import app.ui.FeedTextFormat
import app.ui.ImageSavePolicy
import app.ui.ImageSaver
import ui.ItemActionUtil
import app.ui.SocialActions
import ui.bindToActivity
import usage.UsageEvents
import app.ui.SnackbarHelper
import util.StringFormatter
import util.ViewUtils
import java.util.concurrent.atomic.AtomicReference

object LessLikeThisOptions {

    class TopicOption(private val remoteId: String, private val title: String) {
        fun getRemoteId(): String = remoteId
        fun getTitle(): String = title
    }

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
        if (FlipboardManager.instance.isTopicCustomizationEnabled() && showMuteButton) {
            muteButton.setOnClickListener {
                muteButton.isSelected = !muteButton.isSelected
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

    internal fun muteAuthorProfile(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filter: UsageEvent.Filter? = null,
    ) {
        val author: FeedSectionLink?
        if (feedItem.getService() != null && (feedItem.getAuthorUsername() != null || feedItem.getUserid() != null)) {
            author = FeedSectionLink()
            author.userID = feedItem.getUserid()
            author.username = feedItem.getAuthorUsername()
            author.title = feedItem.getAuthorDisplayName()
            author.service = feedItem.getService()
        } else {
            author = feedItem.getAuthorSectionLink()
        }
        if (author != null) {
            FlipboardManager.instance.user.muteAuthor(author)
            if (author.userID != null) {
                val user = FlipboardManager.instance.user
                val authorSection = user.getSectionById(Section.userRemoteId(author.userID))
                // A muted author's profile is also unfollowed
                if (authorSection != null && authorSection.isFollowing) {
                    FlipboardManager.instance.user.unfollowSection(authorSection, true, navFrom, null, null)
                }
            }
            submitShowLessEvent(feedItem, section, true, UsageEvent.MethodEventData.mute_profile.name, null, navFrom, filter)
        }
    }

    internal fun showFeedbackOptions(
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
            submitReportEvent(feedItem, section, true, usageType, navFrom, filter)
        }
        val negativeListener = View.OnClickListener {
            submitReportEvent(feedItem, section, false, usageType, navFrom, filter)
        }
        SocialActions.Feedback.show(activity, section, feedItem, title, showThumbsUpDown, positiveListener, negativeListener)
    }

    internal fun submitReportEvent(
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

    internal fun showReportDialog(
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
            submitReportEvent(feedItem, section, false, null, navFrom, filter)
        }
        ad.show()
    }

    internal fun showOffTopicDialog(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        relatedTopics: List<TopicOption>,
    ) {
        val selectedTopics = mutableSetOf<TopicOption>()
        val ad = ActionSheet.from(activity)
        ad.addHeader(R.string.feed_item_off_topic_sub_header)
        for (topic in relatedTopics) {
            val label = StringFormatter.format(activity.resources.getString(R.string.button_text_off_topic_format, topic.getTitle()))
            ad.addTextItem(label, dismissOnClick = false, onClick = ActionItemToggle(activity, selectedTopics, topic))
        }
        ad.setOnConfirmClickListener {
            val topicTitles = selectedTopics.map { it.getTitle() }.joinToString(",")
            submitShowLessEvent(feedItem, section, selectedTopics.isNotEmpty(), "off_topic", topicTitles, navFrom)
            for (topic in selectedTopics) {
                val type = if (section.isGroup) "reportGroupPost" else "offtopic"
                val request = FlipboardManager.instance.flap.client
                    .reportOffTopic(feedItem.getFeedItemSocialId(), topic.getRemoteId(), feedItem.getSourceURL(), type)
                ViewUtils.subscribeOnIo(request).d(EditionChangedEvent())
            }
            if (selectedTopics.isNotEmpty()) {
                FlipboardManager.instance.user.itemActionEventBus.post(User2.ContentUpdateEvent(User2.UserActionType.OFF_TOPIC, feedItem))
            }
            ad.dismiss()
        }
        ad.show()
    }

    @JvmStatic
    @JvmOverloads
    fun showOverflowMenu(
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
        UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val ad = ActionSheet.from(activity)
        val reasonText = getReasonText(activity, item, section, "layout_overflow")
        if (reasonText != null) {
            ad.addSubheader(reasonText)
        }
        val isNotGuest = !FlipboardManager.instance.user.isGuest()
        if (showLike && isNotGuest) {
            val likeItem = item.getItemForFlipboardLike()
            if (likeItem != null) {
                ad.addItem(
                    if (likeItem.isLiked()) R.string.dismiss_view_controller_unlike else R.string.dismiss_view_controller_like,
                    iconRes = if (likeItem.isLiked()) R.drawable.ic_liked else R.drawable.ic_like,
                ) {
                    SocialActions.toggleLike(activity, section, item, likeItem, "layout_overflow", anchor, filter = filter)
                }
            }
        }
        if (item.getFlintAd() == null && (FlipboardManager.instance.isShowLessEnabled() && section.supportsLessLikeThis || item.getCanMute())) {
            ad.addItem(R.string.less_like_this_button_text, iconRes = R.drawable.ic_more) {
                showLessLikeThis(activity, item, section, reasonText, "layout_overflow", filter)
            }
            addMuteRow(activity, ad, item, true) { muteDomain, muteAuthor ->
                if (muteDomain) {
                    submitShowLessEvent(item, section, true, "mute_domain", null, "layout_overflow_root", filter)
                    FlipboardManager.instance.user.muteDomain(item.getSourceDomain())
                }
                if (muteAuthor) {
                    muteAuthorProfile(item, section, "layout_overflow_root", filter)
                }
            }
        }
        if (showAddToMagazine && item.canShareUrl()) {
            ad.addItem(R.string.icon_text_add_to_magazine, iconRes = R.drawable.ic_addtomagazine) {
                SocialActions.addToMagazine(activity, sourceView, section, item, "layout_overflow", null, targetView, itemPosition, filter = filter)
            }
        }
        if (showShare && item.canShareUrl()) {
            ad.addItem(R.string.share_external_action, iconRes = R.drawable.ic_share) {
                SocialActions.share(activity, item, section, "layout_overflow", filter, commentPublic = commentPublic)
            }
        }
        ad.addItem(R.string.button_text_view_on_web, iconRes = R.drawable.ic_openinsafari) {
            SocialActions.viewOnWeb(activity, item)
            val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.getService())
            event.set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
            if (filter != null) {
                event.set(UsageEvent.CommonEventData.filter, filter)
            }
            event.submit()
        }
        ad.addItem(R.string.copy_link, iconRes = R.drawable.ic_copy_to_clipboard) {
            SnackbarHelper.copyToClipboard(activity, item.getSourceURL())
            activity.getToastHelper().showSuccess(activity.getString(R.string.copy_to_clipboard_succeeded))
        }
        if (ImageSavePolicy.canSave(item)) {
            ad.addItem(R.string.image_save_action, iconRes = R.drawable.ic_image_download) {
                ImageSaver.saveImage(activity, item, section)
            }
        }
        ad.addItem(R.string.report_action, iconRes = R.drawable.report) {
            showReportOptions(activity, item, section, "layout_overflow", filter)
        }
        val isOwnedByUser = section.isOwner(FlipboardManager.instance.user)
        val itemIsByUser = item.isAuthor(FlipboardManager.instance.user)
        val editableText = ItemActionUtil.getEditableText(section, item)
        if ((isOwnedByUser || itemIsByUser) && editableText != null) {
            ad.addItem(
                if (section.isGroup) R.string.icon_text_send_feedback else R.string.overflow_menu_edit_post_text,
                iconRes = R.drawable.ic_edit_post,
            ) {
                SocialActions.editPost(activity, item, section)
            }
            if (isOwnedByUser) {
                ad.addItem(R.string.delete, iconRes = R.drawable.ic_delete_post) {
                    SocialActions.deletePost(item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }
        ad.show()
    }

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
                title = FeedTextFormat.formatTopicTitle(sectionLink.title)
            }
            ad.addCustomView(
                createTopicRow(
                    activity, ad, title, R.string.unfollow, R.string.follow,
                    actionButtonClicked = SectionSelectionListener(followedSections, section),
                )
            )
        }
    }

    private fun addMuteRow(
        activity: FlipboardActivity,
        ad: ActionSheet,
        feedItem: FeedItem,
        hasOptionsToShow: Boolean,
        onOptionsTapped: (Boolean, Boolean) -> Unit,
    ) {
        if (feedItem.getCanMute()) {
            val nameText = StringFormatter.format(activity.getString(R.string.less_like_this_option_mute_domain, feedItem.getSourceDomain()))
            if (hasOptionsToShow) {
                ad.addTextItem(
                    nameText,
                    icon = ViewUtils.getTintedDrawable(activity, R.drawable.ic_checkmark),
                    onClick = TrueFalseCallback(onOptionsTapped),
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
            val authorSectionLink = feedItem.getAuthorSectionLink()
            var authorDisplayName: String? = null
            val canMuteAuthor: Boolean
            if (feedItem.getAuthorDisplayName() == null || feedItem.getService() == null
                || feedItem.getAuthorUsername() == null && feedItem.getUserid() == null
            ) {
                if (authorSectionLink != null) {
                    authorDisplayName = authorSectionLink.authorDisplayName
                    canMuteAuthor = authorDisplayName != null && authorSectionLink.service != null
                            && (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                } else {
                    canMuteAuthor = false
                }
            } else {
                authorDisplayName = feedItem.getAuthorDisplayName()
                canMuteAuthor = true
            }
            if (canMuteAuthor) {
                val muteAuthorTitle = activity.getString(R.string.less_like_this_option_mute_domain, authorDisplayName)
                if (hasOptionsToShow) {
                    ad.addTextItem(
                        muteAuthorTitle,
                        icon = ViewUtils.getTintedDrawable(activity, R.drawable.ic_checkmark),
                        onClick = FalseTrueCallback(onOptionsTapped),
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
        val relatedTopics = feedItem.getRelatedTopics().filter { topicLink ->
            displayedSectionLinks.firstOrNull { it.remoteid == topicLink.remoteid } == null
        }
        for (topicLink in relatedTopics) {
            ad.addCustomView(
                createTopicRow(
                    activity, ad, FeedTextFormat.formatTopicTitle(topicLink.title),
                    R.string.less_like_this_option_on_topic_toggled, R.string.action_sheet_undo, showMuteButton,
                    FeedSectionLinkSelectionListener(selectedTopics, topicLink),
                    FeedSectionLinkToggleListener(topicsToMute, topicLink),
                )
            )
        }
    }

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
        var boardVersion = -1
        val metaSectionLinks = feedItem.getReason()?.getSectionLinks()
        val hasTopicInReason = metaSectionLinks?.any { it.feedType == "topic" } == true
        val boardForReason = metaSectionLinks?.firstOrNull { it.feedType == "board" }
        val displayedSectionLinks = metaSectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        var matchedBoardId: String? = null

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
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flap.getUserBoards()))
                .E { response ->
                    ad.setLoading(false)
                    val boardSections = response.getResults().filter { board ->
                        !board.getBoardId().isNullOrEmpty() && board.getRemoteid().isNotEmpty()
                    }
                    val reasonBoard = boardSections.firstOrNull { it.getRemoteid() == boardForReason.remoteid }
                    if (reasonBoard != null) {
                        boardVersion = reasonBoard.getVersion()
                        matchedBoardId = reasonBoard.getBoardId()
                        for (sectionLink in displayedSectionLinks) {
                            val isSubsection = reasonBoard.getSubsections().any { it.remoteid == sectionLink.remoteid }
                            if (isSubsection) {
                                ad.addCustomView(
                                    createTopicRow(
                                        activity, ad, FeedTextFormat.formatTopicTitle(sectionLink.title),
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
                .N0(uj.b_2.c())
                .y {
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
                .d(EditionChangedEvent())
        } else {
            if (FlipboardManager.instance.isTopicCustomizationEnabled()) {
                ad.setLoading(true)
                val boardInfo = FlipboardManager.instance.flap.client.getBoardInfo(parentSection.boardId)
                ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(boardInfo))
                    .E { response ->
                        ad.setLoading(false)
                        val board = response.getResults().firstOrNull()
                        matchedBoardId = parentSection.boardId
                        val version = board?.getVersion() ?: 0
                        boardVersion = version
                        addSectionsAndMuteOptions(version != -1 && matchedBoardId != null)
                    }
                    .N0(uj.b_2.c())
                    .y { ad.setLoading(false) }
                    .d(EditionChangedEvent())
            } else {
                addSectionsAndMuteOptions(false)
            }
        }

        ad.setOnConfirmClickListener {
            val boardId = matchedBoardId
            if (boardVersion != -1 && boardId != null) {
                val subsectionsToRemove = selectedSubsections.map { it.remoteid }
                val topicsToRemove = topicsToMute.map { it.remoteid }
                if (subsectionsToRemove.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                    val request = FlipboardManager.instance.flap.client
                        .updateBoard(boardId, subsectionsToRemove, topicsToRemove, boardVersion)
                    ViewUtils.subscribeOnIo(request).d(EditionChangedEvent())
                }
            }
            for (followedSection in followedSections) {
                val user = FlipboardManager.instance.user
                val adMetricValues = followedSection.adMetrics
                user.unfollowSection(followedSection, true, navFrom, adMetricValues?.getUnfollow(), null)
            }
            for (topic in selectedTopics) {
                val request = FlipboardManager.instance.flap.client
                    .lessLikeThis("topic", topic.remoteid, parentSection.remoteId, System.currentTimeMillis(), false)
                ViewUtils.subscribeOnIo(request).d(EditionChangedEvent())
            }
            val topicIds = selectedTopics.joinToString(",")
            submitShowLessEvent(feedItem, parentSection, selectedTopics.isNotEmpty(), "not_interesting", topicIds, navFrom)
            if (isMuteDomain) {
                submitShowLessEvent(feedItem, parentSection, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteDomain(feedItem.getSourceDomain())
            }
            if (isMuteAuthor) {
                muteAuthorProfile(feedItem, parentSection, navFrom)
            }
            FlipboardManager.instance.flap.client
                .lessLikeThis("url", feedItem.getSourceURL(), parentSection.remoteId, System.currentTimeMillis(), false)
                .v0(rk.a_2.b())
                .d(EditionChangedEvent())
            FlipboardManager.instance.user.itemActionEventBus.post(User2.ContentUpdateEvent(User2.UserActionType.DISINTEREST, feedItem))
            ad.dismiss()
        }
    }

    fun getReasonText(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String,
    ): CharSequence? {
        val suppressesReasons = section.suppressesReasons
        val isFlintAd = item.getFlintAd() != null
        var text: CharSequence? = null
        if (!suppressesReasons && !isFlintAd) {
            val reason = item.getReason() ?: section.meta.getReason()
            if (reason != null) {
                val reasonText = reason.getText()
                if (reasonText != null) {
                    val sectionLinks = reason.getSectionLinks()?.mapNotNull { it.toValidSectionLink() }
                    text = FeedTextFormat.buildReasonText(
                        reasonText, sectionLinks, ViewUtils.getThemeColor(activity, R.attr.textPrimary), null, true,
                        ValidSectionLinkOpener(activity, navFrom),
                    )
                }
            }
        }
        return text
    }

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
            val isMuteAuthor = AtomicReference<Boolean?>(false)
            val isMuteDomain = AtomicReference<Boolean?>(false)
            addMuteRow(activity, ad, feedItem, false, BooleanPairSetter(isMuteDomain, isMuteAuthor))
            ad.setOnConfirmClickListener {
                if (isMuteDomain.get() == true) {
                    submitShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteDomain(feedItem.getSourceDomain())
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
        val isFlintAd = feedItem.getFlintAd() != null
        if (!suppressesReasons && !isFlintAd) {
            ad.addHeader(R.string.action_sheet_report_off_topic)
        }
        val relatedTopicOptions = feedItem.getRelatedTopics().map { link ->
            TopicOption(link.remoteid, link.title)
        }
        if (relatedTopicOptions.isNotEmpty()) {
            ad.addItem(
                R.string.action_sheet_header_feedback_per_topic,
                onClick = ActionItemsUpdater(activity, feedItem, section, navFrom, relatedTopicOptions),
            )
        }
        if (!feedItem.getPaywall()) {
            ad.addItem(R.string.action_sheet_report_paywall, onClick = PaywallReportAction(feedItem, section, navFrom, filter))
        }
        ad.addItem(R.string.report_intrusive_ads, onClick = IntrusiveAdsReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_section, onClick = SectionReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_offensive, onClick = OffensiveReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_nsfw, onClick = NsfwReportAction(activity, feedItem, section, navFrom, filter))
        ad.addItem(R.string.report_objectionable, onClick = ObjectionableReportAction(activity, feedItem, section, navFrom, filter))
        ad.setOnCancelListener {
            submitReportEvent(feedItem, section, false, null, navFrom, filter)
        }
        ad.show()
    }

    fun subscribeToItemActionEvents(activity: FlipboardActivity, contentView: View): wj.c_2 {
        val user = FlipboardManager.instance.user
        return bindToActivity(user.itemActionEventBus.events(), activity).s0 { event ->
            when (event.actionType) {
                User2.UserActionType.DISINTEREST,
                User2.UserActionType.OFF_TOPIC,
                User2.UserActionType.REPORT_PAYWALL -> {
                    ItemActionUtil.showSnackbar(contentView, activity, R.string.action_complete_we_will_remember, null)
                }
                User2.UserActionType.FLAGGED_ITEM -> {
                    ItemActionUtil.showSnackbar(contentView, activity, R.string.flag_success, null)
                }
                User2.UserActionType.MUTED_ITEM -> {
                    val titleText = StringFormatter.format(activity.getString(R.string.mute_successful), event.item.getSourceDomain())
                    val messageText = StringFormatter.format(activity.getString(R.string.mute_successful_message), event.item.getSourceDomain())
                    val dialog = ConfirmDialog.create(activity, titleText, messageText)
                    dialog.setNegativeButton(R.string.dismiss)
                    dialog.setPositiveButton(R.string.action_sheet_undo) {
                        user.unmuteDomains(listOf(event.item.getSourceDomain()))
                        user.itemActionEventBus.post(User2.ContentUpdateEvent(User2.UserActionType.UNMUTED_SOURCE, event.item))
                    }
                    dialog.show()
                }
                else -> {}
            }
        }
    }
}
