package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.resources.StringRes
import app.usage.UsageTracker2
import dialogs.DialogBuilder
import events.EditionChangedEvent
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.section.ArticleShareHelper
import flipboard.gui.section.LessLikeThisOptions
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.PostItem
import flipboard.model.toValidItem
import flipboard.model.UserState
import flipboard.service.Account
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import util.applySchedulers

/**
 * What a reader does with items, sections and people: open, like, share, follow, report, block and mute.
 */
object SocialActions {
    private const val TYPE_LIKE = "like"
    private const val TYPE_SHARE = "share"
    private const val REQUEST_CODE_SERVICE_LOGIN = 7735

    @JvmField
    val logger: Logger = Logger.create("social")
    val manager: FlipboardManager get() = FlipboardManager.instance

    /** Told when the options menu of an item goes away. */
    interface OptionsOverflowMenuListener {
        fun onOptionsMenuDismissed()
    }

    /** Told when the reader has reported a comment. */
    interface FlagCommentListener {
        fun onFlagComment()
    }

    /** Told whether the sign-in to a service succeeded. */
    interface LoginObserver {
        fun onLoginResult(success: Boolean, configService: ConfigService)
    }

    /** Signs the user in to [configService] (an outside service such as Twitter) and tells [observer] how it went. */
    @JvmStatic
    fun login(activity: FlipboardActivity, configService: ConfigService, observer: LoginObserver) {
        val intent = Intent(activity, ServiceLoginActivity::class.java).putExtra("service", configService.id)
        activity.startActivityForResultWithCallback(intent, REQUEST_CODE_SERVICE_LOGIN) { _, resultCode, _ ->
            observer.onLoginResult(resultCode == Activity.RESULT_OK, configService)
        }
    }

    // Opening

    @JvmStatic
    fun openSection(activity: Activity, section: Section, navFrom: String) {
        activity.startActivity(SectionActivity.createIntent(activity, section.remoteId, navFrom, null, null, false, null))
    }

    /** Opens [section] from its link; [options] is the bool resource telling whether the section menu may show. */
    @JvmStatic
    fun fetchSectionLink(activity: Activity, section: Section, navFrom: String, options: Int) {
        openSection(activity, section, navFrom)
    }

    @JvmStatic
    fun openProfile(activity: Activity, profileSectionLink: FeedSectionLink) {
        val remoteId = profileSectionLink.remoteid ?: return
        activity.startActivity(SectionActivity.createIntent(activity, remoteId, "profile", null, null, false, null))
    }

    /** Opens the original of [item] (its primary item) on its own, counting the tap for [publisher]. */
    @JvmStatic
    fun openRootItem(activity: Activity, view: View?, section: Section?, item: FeedItem, navFrom: String, publisher: String?) {
        UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item.primaryItem, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.partner_id, publisher)
            .submit()
        IntentFactory.openFeedItem(activity, item.primaryItem, navFrom)
    }

    /** Opens [item] in the section's layout from [view] (a storyboard page). */
    @JvmStatic
    fun openItem(activity: Activity, view: View, section: Section, item: FeedItem, navFrom: String, title: String?) =
        openItemInLayout(item, section, activity, navFrom, false)

    /** Opens [item] in the section's layout, or on its own when [standalone]. */
    @JvmStatic
    fun openItemInLayout(item: FeedItem, section: Section, activity: Activity, navFrom: String, standalone: Boolean) {
        if (standalone || item.sourceURL == null) {
            IntentFactory.openFeedItem(activity, item, navFrom)
        } else {
            activity.startActivity(SectionActivity.createIntent(activity, section.remoteId, navFrom, section.remoteId, item.id, false, null))
        }
    }

    @JvmStatic
    fun openItemDetail(activity: Activity, item: FeedItem, sectionNav: Section, referringCrumb: String, navFrom: UsageEvent.Filter?, isSponsoredStoryboard: Boolean) {
        UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, sectionNav, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, referringCrumb)
            .set(UsageEvent.CommonEventData.filter, navFrom)
            .set(UsageEvent.CommonEventData.promoted, if (isSponsoredStoryboard) 1 else null)
            .submit()
        IntentFactory.openFeedItem(activity, item, referringCrumb)
    }

    /** The item menu of [item] (the first commit's [LessLikeThisOptions.showOverflowMenuFull]), as [SectionActions.showItemMenu] opens it. */
    @JvmStatic
    fun openItemMenu(
        activity: FlipboardActivity,
        view: View,
        section: Section,
        item: FeedItem,
        navFrom: String,
        listener: OptionsOverflowMenuListener?,
        contentView: View,
        options: Int,
        isSponsoredStoryboard: Boolean,
        usageEventName: UsageEvent.Filter?
    ) {
        LessLikeThisOptions.showOverflowMenuFull(activity, view, item, section, view, contentView, options, true, true, true, true, isSponsoredStoryboard, usageEventName)
    }

    // Likes and shares

    /**
     * Likes [item] (as shown by [clickedOnItem] in [navigationFrom]), or unlikes it when already liked.
     */
    @JvmStatic
    fun likeItem(
        activity: FlipboardActivity,
        navigationFrom: Section,
        clickedOnItem: FeedItem,
        item: FeedItem,
        referringCrumb: String,
        view: View,
        isSponsoredStoryboard: Boolean,
        usageEventName: UsageEvent.Filter?
    ) {
        val socialId = item.getFeedItemSocialId() ?: return
        FlipboardManager.instance.flapClient
            .updateItemLike(clickedOnItem, item, navigationFrom, socialId, !item.isLiked, referringCrumb, isSponsoredStoryboard, usageEventName)
            .applySchedulers()
            .doOnError { SnackbarHelper.show(view, activity.getString(StringRes.generic_error_message), -1) }
            .subscribe(EditionChangedEvent())
    }

    /** Whether the user of [account] likes the item of [commentary]. */
    @JvmStatic
    fun isLiked(commentary: CommentaryResult.Item, account: Account): Boolean =
        commentary.commentary?.any { it.type == TYPE_LIKE && it.userid == account.userService.serviceID } ?: false

    /**
     * Adds or removes the like of the user of [account] in [commentary]; true when that changed it.
     */
    @JvmStatic
    fun setLiked(commentary: CommentaryResult.Item, liked: Boolean, account: Account): Boolean {
        if (isLiked(commentary, account) == liked) return false
        val entries = commentary.commentary?.toMutableList() ?: mutableListOf()
        if (liked) {
            entries.add(userCommentary(TYPE_LIKE, account))
            commentary.likeCount++
        } else {
            entries.removeAll { it.type == TYPE_LIKE && it.userid == account.userService.serviceID }
            commentary.likeCount = maxOf(0, commentary.likeCount - 1)
        }
        commentary.commentary = entries
        return true
    }

    /** Adds the share of the user of [account] to [commentary] when [shared]. */
    @JvmStatic
    fun setShared(commentary: CommentaryResult.Item, shared: Boolean, account: Account) {
        if (shared) {
            commentary.commentary = (commentary.commentary ?: emptyList()) + userCommentary(TYPE_SHARE, account)
            commentary.shareCount++
        }
    }

    private fun userCommentary(type: String, account: Account) = Commentary().apply {
        this.type = type
        service = account.service
        userid = account.userService.serviceID
        authorDisplayName = account.name
        dateCreated = System.currentTimeMillis()
    }

    /** Shares the link of [item] to another app; a public caption of the item goes with it. */
    @JvmStatic
    fun share(activity: Activity, item: FeedItem, section: Section, navFrom: String, filter: UsageEvent.Filter?, commentPublic: Boolean = false) {
        val url = item.sourceURL ?: return
        UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.filter, filter)
            .submit()
        val caption = item.captionText
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TEXT, if (commentPublic && caption != null) "$caption $url" else url)
        activity.startActivity(Intent.createChooser(intent, null))
    }

    /** Shares the link of [item] (a page of the web view when [section] is null) to another app. */
    @JvmStatic
    fun shareItem(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        if (section != null) return share(activity, item, section, navFrom, null)
        val url = item.sourceURL ?: return
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
    }

    /** Opens the comments of [item] in [section]. */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, navFrom: String, showKeyboard: Boolean) {
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.CommentsActivity")
            .putExtra("sid", section.remoteId)
            .putExtra("item_id_string", item.idString)
            .putExtra("flipboard_nav_from", navFrom)
            .putExtra("show_keyboard", showKeyboard))
    }

    /**
     * Opens the page of [item] in the browser: its first URL, else its source URL. With the Custom Tabs setting, an
     * article of the screen's section opens in a Custom Tab with its share and comment actions ([ArticleShareHelper]).
     */
    @JvmStatic
    fun viewOnWeb(activity: Activity, item: FeedItem) {
        val section = (activity as? BaseActivity)?.section
        val post = item.toValidItem() as? PostItem<FeedItem>
        if (ArticleShareHelper.isCustomTabsEnabled && section != null && post != null) {
            return ArticleShareHelper.openArticle(post, section, 0, activity as BaseActivity, false, null, "detail", null)
        }
        IntentFactory.openWebPage(activity, item.title, item.urls?.firstOrNull() ?: item.sourceURL, "detail")
    }

    /** Opens the flip sheet for the web page [url], from [section] when there is one. */
    @JvmStatic
    fun flipUrl(activity: Activity, url: String?, section: Section?, navFrom: String) {
        url ?: return
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.ShareActivity")
            .putExtra("extra_section_id", section?.remoteId)
            .putExtra("flipboard.extra.navigating.from", navFrom)
            .putExtra(Intent.EXTRA_TEXT, url))
    }

    // Flipping into magazines and editing posts

    /**
     * Flips [item] into one of the user's magazines: the flip sheet for its link; [itemPosition] is its place in the feed.
     */
    @JvmStatic
    fun addToMagazine(
        activity: FlipboardActivity,
        sourceView: View?,
        section: Section,
        item: FeedItem,
        navFrom: String,
        title: String?,
        targetView: View?,
        itemPosition: Int,
        filter: UsageEvent.Filter? = null
    ) {
        UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.filter, filter)
            .set(UsageEvent.CommonEventData.page_num, itemPosition)
            .submit()
        openFlipSheet(activity, section, item.sourceURL, navFrom)
    }

    /** Opens the flip sheet for [url], to flip it into a magazine with a caption (from the magazine [section]). */
    @JvmStatic
    fun openFlipSheet(activity: Activity, section: Section, url: String?, navFrom: String) {
        url ?: return
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.ShareActivity")
            .putExtra("extra_section_id", section.remoteId)
            .putExtra("flipboard.extra.navigating.from", navFrom)
            .putExtra(Intent.EXTRA_TEXT, url))
    }

    /** Edits the caption of the user's post [item] in [section]: the flip sheet again for its link. */
    @JvmStatic
    fun editPost(activity: FlipboardActivity, item: FeedItem, section: Section) {
        UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.edit, section, item, item.service).submit()
        openFlipSheet(activity, section, item.sourceURL, "edit_post")
    }

    /** Removes the post [item] from the magazine [section]; the feeds drop it once the server has removed it. */
    @JvmStatic
    fun deletePost(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val user = FlipboardManager.instance.user
        FlipboardManager.instance.flapService.removeItemFromMagazine(user, section.remoteId, item, object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                FlipboardManager.instance.runOnUiThread { user.removeItem(item) }
                UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.edit, section, item, item.service)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.delete)
                    .set(UsageEvent.CommonEventData.method, method)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }

            override fun onFailure(errorMessage: String) {
                Logger.main.warn("failure removing item from magazine: %s", errorMessage)
            }
        })
    }

    @JvmStatic
    fun shareSection(activity: Activity, section: Section, navFrom: String) {
        UsageTracker2.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        IntentFactory.openShare(activity, section.remoteId, navFrom)
    }

    /**
     * Opens an email to share a magazine or section: [subject] and [body] as written, then [signature] if any.
     */
    @JvmStatic
    fun shareViaEmail(
        activity: Activity,
        accountName: String?,
        title: String,
        subject: String,
        body: String,
        signature: String?,
        remoteId: String,
        currentUserName: String?,
        navFrom: String
    ) {
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, remoteId)
            .set(UsageEvent.CommonEventData.magazine_name, title)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        val text = listOfNotNull(body, signature).joinToString("\n\n")
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, accountName ?: currentUserName))
    }

    /** Saves what [activity] shows to the pictures on the device; its uri, or null when it can't be saved. */
    @JvmStatic
    fun shareScreenshot(activity: Activity): Uri? {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return null
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        return android.provider.MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, "screenshot", null)?.let { Uri.parse(it) }
    }

    /** Shares a link that invites people to contribute to the magazine [magazineTitle] of [authorName], with [screenshot] if any. */
    @JvmStatic
    fun shareContributorInvite(activity: Activity, authorName: String?, magazineTitle: String, url: String, text: String,
                               screenshot: Uri?, remoteId: String, partnerId: String?, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, remoteId)
            .set(UsageEvent.CommonEventData.magazine_name, magazineTitle)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(StringRes.invitation_dialog_description, authorName, magazineTitle))
            .putExtra(Intent.EXTRA_TEXT, "$text $url")
        if (screenshot != null) intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, screenshot) else intent.setType("text/plain")
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringRes.invite_contributors)))
    }

    /** The line that ends emails sent from the app. */
    @JvmStatic
    fun emailSignature(activity: Activity): String = activity.getString(StringRes.email_signature)

    // Following

    @JvmStatic
    fun toggleFollow(section: Section, activity: Activity) {
        val user = FlipboardManager.instance.user
        if (section.isFollowing) {
            user.unfollowSection(section, true, "layout")
        } else {
            user.followSection(section, true, true, "layout")
        }
    }

    // Reporting, blocking and muting

    @JvmStatic
    fun reportSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        val userId = section.userId
        if (userId != null) {
            Reporting.showReportConfirmation(activity, userId, section.meta.authorUsername, section)
        } else {
            confirm(activity, StringRes.report) {
                FlipboardManager.instance.flapClient.client.flagSection(section.remoteId, "reportSection")
                    .applySchedulers()
                    .doOnNext { SnackbarHelper.show(activity.requireViewById<View>(android.R.id.content), activity.getString(StringRes.report_sent), -1) }
                    .subscribe(EditionChangedEvent())
            }
        }
    }

    @JvmStatic
    fun blockSection(section: Section, activity: FlipboardActivity) {
        val userId = section.userId ?: return
        Profiles.blockUser(activity, userId, section.meta.authorUsername, section)
    }

    /** Mutes the profile of [profileSectionLink], once confirmed: its items stop showing in the feeds. */
    @JvmStatic
    fun showMuteProfileDialog(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        val userId = profileSectionLink.userID ?: return
        confirm(activity, StringRes.mute) {
            FlipboardManager.instance.user.muteAuthors(listOf(UserState.MutedAuthor().apply {
                serviceName = profileSectionLink.service
                authorID = userId
                authorUsername = profileSectionLink.username
                authorDisplayName = profileSectionLink.title
            }))
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.profile)
                .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.mute_profile)
                .set(UsageEvent.CommonEventData.target_id, userId)
                .submit()
        }
    }

    /** Reports [commentary] on [feedItem] of [section]; [clickedView] tells that the report was sent. */
    @JvmStatic
    fun reportComment(commentary: Commentary, section: Section, feedItem: FeedItem, clickedView: View) {
        FlipboardManager.instance.flapClient.flagComment(section, feedItem, commentary.id, commentary.userid, "reportComment")
            .applySchedulers()
            .doOnNext { SnackbarHelper.show(clickedView, clickedView.context.getString(StringRes.report_sent), -1) }
            .subscribe(EditionChangedEvent())
    }

    private fun confirm(activity: Activity, titleRes: Int, onConfirmed: () -> Unit) {
        DialogBuilder(activity)
            .setTitleRes(titleRes)
            .setPositiveButton(StringRes.ok_button) { _, _ -> onConfirmed() }
            .setNegativeButton(StringRes.cancel, null)
            .show()
    }

    /** Asks whether to send the report of an item, with thumbs up/down or text buttons. */
    object Feedback {
        /**
         * Asks to report [feedItem] as [title]; once confirmed the item is flagged and [positive] runs, else [negative].
         */
        @JvmStatic
        fun show(
            activity: FlipboardActivity,
            section: Section,
            feedItem: FeedItem,
            title: String,
            showThumbsUpDown: Boolean,
            positive: View.OnClickListener,
            negative: View.OnClickListener
        ) {
            val content = activity.contentView2
            DialogBuilder(activity)
                .setTitleRes(StringRes.report)
                .setPositiveButton(if (showThumbsUpDown) "\uD83D\uDC4D" else activity.getString(StringRes.ok_button)) { _, _ ->
                    FlipboardManager.instance.flapClient.client
                        .flagItem(feedItem.getFeedItemSocialId(), section.remoteId, feedItem.sourceURL, title, null, null)
                        .applySchedulers()
                        .doOnNext { SnackbarHelper.show(content, activity.getString(StringRes.report_sent), -1) }
                        .subscribe(EditionChangedEvent())
                    positive.onClick(content)
                }
                .setNegativeButton(if (showThumbsUpDown) "\uD83D\uDC4E" else activity.getString(StringRes.cancel)) { _, _ -> negative.onClick(content) }
                .show()
        }
    }

    object Profiles {
        /** Blocks the user [userId] once confirmed, then leaves their profile. */
        @JvmStatic
        fun blockUser(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            confirm(activity, StringRes.block_user) {
                FlipboardManager.instance.flapClient.client.blockUsers(listOf(userId), section.meta.contentService ?: "flipboard")
                    .applySchedulers()
                    .doOnNext { activity.finish() }
                    .subscribe(EditionChangedEvent())
            }
        }
    }

    object Reporting {
        /** Reports the user [userId] of [section] once confirmed. */
        @JvmStatic
        fun showReportConfirmation(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            confirm(activity, StringRes.report) { UserReporter.reportUser(userId, section, activity, "reportUser") }
        }
    }

    object UserReporter {
        /** Reports the user [userId] of [section] (from [navFrom]); the screen tells when the report is sent. */
        @JvmStatic
        fun reportUser(userId: String, section: Section, activity: FlipboardActivity, navFrom: String) {
            FlipboardManager.instance.flapClient.client.reportUser(userId, section.remoteId)
                .applySchedulers()
                .doOnNext { SnackbarHelper.show(activity.requireViewById<View>(android.R.id.content), activity.getString(StringRes.report_sent), -1) }
                .subscribe(EditionChangedEvent())
        }
    }
}
