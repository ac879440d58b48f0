package notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes

import app.ui.ImageManager
import app.ui.SocialActions
import app.ui.formatTimestamp
import app.ui.TypefaceSpan

import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section

import util.ViewUtils
import util.longPref

/**
 * Backs the notifications list view. Handles setup for various types of notification items.
 */
internal class NotificationsAdapter(val context: Context) : BaseAdapter() {
    private val items: ArrayList<NotificationItem>
    // Section the notifications are loaded from.
    private var currentSection: Section? = null
    // Used to show the "new" indicator for new notifications; kept in the global preferences.
    private var newestReadNotificationTimestamp: Long by AppPreferences.getGlobalPrefs().longPref()

    init {
        items = ArrayList()
    }

    /** Retrieves the list of FeedItems associated with the notifications. */
    fun getItems(): List<FeedItem> {
        // Returns a fresh list, so callers can modify it without affecting the adapter.
        val feedItems = ArrayList<FeedItem>(items.size)
        for (i in items) {
            feedItems.add(i.feedItem)
        }
        return feedItems
    }

    override fun getItem(position: Int): NotificationItem {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they are not stable across data changes.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    override fun getView(position: Int, possibleConvertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val itemViewType = item.viewType
        if (itemViewType == 1) {
            // Header row.
            var holder: ViewHolderHeader?
            val view = if (possibleConvertView != null) {
                // The cast holds because ListView only passes a convert view that was built for
                // the same view type.
                holder = possibleConvertView.tag as ViewHolderHeader
                possibleConvertView
            } else {
                val headerView = LayoutInflater.from(context).inflate(LayoutRes.headerNotification, parent, false) as FLTextView
                holder = ViewHolderHeader(headerView)
                headerView.tag = holder
                headerView
            }
            holder.titleView.setText(item.headerText)
            return view
        } else if (itemViewType == 2) {
            // Loading row: refresh the current section if it qualifies.
            val section = currentSection
            // Binding the loading row, which happens once it scrolls into view, is what triggers
            // fetching more items. A section with no items is not refreshed from here.
            if (section != null && section.hasItems()) {
                FeedItemHandler.refresh(section, false)
            }
            // A recycled loading or error row needs no rebinding, so it is returned as is.
            return possibleConvertView ?: return LayoutInflater.from(context).inflate(LayoutRes.viewLoading, parent, false)
        } else if (itemViewType == 4) {
            return possibleConvertView ?: return LayoutInflater.from(context).inflate(LayoutRes.networkError, parent, false)
        }
        // Otherwise use the actual Notification item to construct the view.
        val feedItem = item.feedItem
        var holder: ViewHolderNotification?
        val view: View
        if (possibleConvertView != null) {
            view = possibleConvertView
            holder = view.tag as ViewHolderNotification
            // Reset the recycled media view before it is reused.
            holder.mediaView.clear()
        } else {
            view = LayoutInflater.from(context).inflate(LayoutRes.rowNotification, parent, false)
            holder = ViewHolderNotification(view)
            view.tag = holder
        }
        // Rows are recycled, so every branch below must set the visibility of the media view,
        // attribution badge, reply button and follow button; a branch that skips one inherits
        // whatever the previous item left.
        val notificationType = feedItem.notificationType
        if (notificationType === NotificationType.TYPE_INVITE_ACCEPT || notificationType === NotificationType.TYPE_FOLLOW_YOU) {
            // For the follow types, hide all the unused views.
            holder.mediaView.visibility = View.GONE
            holder.attributionBadge.visibility = View.GONE
            holder.replyButton.visibility = View.GONE
            // Show the Follow button for the linked section.
            val sectionLinks = feedItem.sectionLinks
            if (sectionLinks != null && !sectionLinks.isEmpty()) {
                holder.followButton.visibility = View.VISIBLE
                // Only the first link is used. The user's own section object is preferred, so the
                // button reflects the existing follow state.
                holder.followButton.setSection(FlipboardManager.instance.user.findSection(sectionLinks[0]) ?: SectionLinkRouter.createFromLink(sectionLinks[0]).getSection())
            } else {
                // Without a section link there is nothing to follow.
                holder.followButton.visibility = View.GONE
            }
        } else if (notificationType === NotificationType.TYPE_ADD || notificationType === NotificationType.TYPE_RETWEET) {
            holder.mediaView.visibility = View.VISIBLE
            holder.attributionBadge.visibility = View.VISIBLE
            holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.ADD)
            // Hide all other views.
            holder.replyButton.visibility = View.GONE
            holder.followButton.visibility = View.GONE
        } else if (notificationType === NotificationType.TYPE_LIKE) {
            holder.mediaView.visibility = View.VISIBLE
            holder.attributionBadge.visibility = View.VISIBLE
            holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.LIKE)
            // Hide all other views.
            holder.replyButton.visibility = View.GONE
            holder.followButton.visibility = View.GONE
        } else if (notificationType === NotificationType.TYPE_COMMENT) {
            holder.mediaView.visibility = View.GONE
            holder.attributionBadge.visibility = View.VISIBLE
            holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.COMMENT)
            holder.followButton.visibility = View.GONE
            val referredBy = feedItem.referredByItems
            if (referredBy != null && !referredBy.isEmpty()) {
                // If this comment refers to an item, show the "Reply" button to open the referred-to item.
                holder.replyButton.visibility = View.VISIBLE
                // The section is read when the button is tapped, not when the row is bound, so it
                // follows later setSectionAndItems calls.
                holder.replyButton.setOnClickListener {
                    val section = currentSection
                    if (section != null) {
                        // The adapter must be built with an Activity context; any other context
                        // makes this cast throw when Reply is tapped.
                        SocialActions.openItemInLayout(referredBy[0], section, context as Activity, "notification_list", true)
                    }
                }
            } else {
                // Don't allow replies if there are no referred items.
                holder.replyButton.visibility = View.GONE
            }
        } else {
            // Defaults in case we haven't handled this yet.
            holder.mediaView.visibility = View.VISIBLE
            holder.attributionBadge.visibility = View.GONE
            holder.replyButton.visibility = View.GONE
            holder.followButton.visibility = View.GONE
        }
        var imageUrl: String? = null
        val referredBy = feedItem.referredByItems
        // Default to using the referred item to get the image to show, if possible, even if
        // the image is missing.
        if (referredBy != null && !referredBy.isEmpty()) {
            imageUrl = referredBy[0].imageUrl
        }
        // Otherwise try to use the image from the content.
        val resources = context.getResources()
        val thumbnailSizePx = resources.getDimensionPixelSize(DimenRes.notificationImageSize)
        // The content image is a fallback used only when the referred item has no image URL.
        if (imageUrl == null) {
            val contentImage = feedItem.contentImage
            if (contentImage != null) {
                imageUrl = contentImage.getBestFitUrl(thumbnailSizePx, thumbnailSizePx)
            }
        }
        // Only types that made the media view visible above show an image, and a visible media
        // view with no URL is hidden instead.
        if (holder.mediaView.visibility == View.VISIBLE && imageUrl != null) {
            ImageManager.create(context)
                    .load(imageUrl)
                    .into(holder.mediaView)
        } else {
            holder.mediaView.visibility = View.GONE
        }
        ImageManager.create(context)
                .circle()
                .placeholder(DrawableResourceIds.avatarPlaceholder)
                .load(feedItem.authorImage)
                .into(holder.avatarView)

        var bodyString: SpannableStringBuilder? = null
        val text = feedItem.text
        if (text != null) {
            bodyString = SpannableStringBuilder(text)
            val authorDisplayName = feedItem.authorDisplayName
            if (authorDisplayName != null) {
                // Only the first occurrence of the name is bolded and made clickable; if the name
                // is not in the text, neither span is added.
                val start = bodyString.indexOf(authorDisplayName)
                if (start != -1) {
                    val end = start + authorDisplayName.length
                    bodyString.setSpan(TypefaceSpan(FlipboardManager.instance.getTypeface("bold")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    bodyString.setSpan(AuthorClickSpan(feedItem, this), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            // Set the date string off. The date string needs to be a different color than the body text.
            val length = bodyString.length
            val dateString = " " + feedItem.dateCreated.formatTimestamp(context, true)
            bodyString.append(dateString)
            // Worked example: a 9-character body with a 4-character date string gives a color span
            // from 9 to 13.
            val dateEnd = length + dateString.length
            bodyString.setSpan(ForegroundColorSpan(ViewUtils.getColor(context, ColorRes.dateText)), length, dateEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // A null body clears the text left over from a recycled row.
        holder.bodyText.text = bodyString
        ViewUtils.setTextOrHide(holder.titleText, feedItem.contentTitle)
        // Show the "new" indicator based on how new this item is compared to the newest previous
        // seen notification's timestamp.
        holder.indicatorView.visibility = if (feedItem.dateCreated <= newestReadNotificationTimestamp) View.INVISIBLE else View.VISIBLE

        // The listener is set on every bind, so a recycled row never opens the previous item's
        // author.
        holder.avatarView.setOnClickListener {
            val userId = feedItem.userid
            if (userId != null) {
                onUserClicked(userId)
            }
        }
        return view
    }

    override fun getViewTypeCount(): Int {
        // Each value returned by getItemViewType must be between 0 and 4; ListView indexes its
        // recycle pool by type, and a type outside that range breaks recycling.
        return 5
    }

    override fun isEnabled(position: Int): Boolean {
        // Only notification rows are enabled; header, loading and error rows are not clickable.
        return getItemViewType(position) == 0
    }

    /**
     * Replaces the section and the items shown by this adapter.
     *
     * @param section the Section this notifications section is pulled from.
     * @param newItems the new list of items. This replaces the old list.
     */
    fun setSectionAndItems(section: Section?, newItems: List<NotificationItem>) {
        currentSection = section
        items.clear()
        // The entries are copied into the adapter's own list, so later changes to newItems do not
        // show until the next call.
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun updateNewestReadTimestamp(timestamp: Long) {
        // Store new value if we have a new newest.
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
            notifyDataSetChanged()
        }
    }

    internal class ViewHolderNotification(view: View) {
        val titleText: TextView
        val bodyText: TextView
        val avatarView: ImageView
        val attributionBadge: AttributionBadgeView
        val mediaView: FLMediaView
        val indicatorView: View
        val followButton: FollowButton
        val replyButton: View

        init {
            indicatorView = view.findViewById(IdRes.notificationIndicatorView)
            avatarView = view.findViewById(IdRes.notificationAuthorAvatar)
            attributionBadge = view.findViewById(IdRes.notificationAttributionBadge)
            titleText = view.findViewById(IdRes.notificationTitleText)
            bodyText = view.findViewById(IdRes.rowNotificationText)
            mediaView = view.findViewById(IdRes.notificationItemImage)
            replyButton = view.findViewById(IdRes.notificationReplyButton)
            followButton = view.findViewById(IdRes.notificationFollowButton)
            // Set once per holder, since the source tag stays the same for every bound item.
            followButton.setFrom("notification_list")
        }
    }

    internal class ViewHolderHeader(view: View) {

        val titleView: TextView

        init {
            titleView = view.findViewById(IdRes.title)
        }
    }

    private class AuthorClickSpan(private val item: FeedItem, private val adapter: NotificationsAdapter) : ClickableSpan() {

        override fun onClick(widget: View) {
            // An item without a user id makes the tap a no-op.
            val userid = item.userid ?: return
            adapter.onUserClicked(userid)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Replaces the default link underline and color so the name matches the author style.
            ds.isUnderlineText = false
            ds.color = ViewUtils.getColor(adapter.context, ColorRes.authorName)
        }
    }

    private fun onUserClicked(userId: String) {
        val link = SectionLinkRouter.createFromRemoteId(Section.userRemoteId(userId))
        link.navigate(context, "notification_list")
    }
}
