package app.cynono

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.ui.ImageManager
import app.ui.SectionActions
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import quaravan.QuaraVanView
import util.ViewUtils

/**
 * A header row of a feed (layout feed_header): an avatar, a title, a subtitle and a follow button.
 * Views without content are hidden.
 */
abstract class FeedHeaderViewHolder(parent: ViewGroup) :
    PackageItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header, parent, false)) {
    protected val avatarView: FLMediaView = itemView.findViewById(R.id.feed_header_avatar)
    protected val titleView: TextView = itemView.findViewById(R.id.feed_header_title)
    protected val subtitleView: TextView = itemView.findViewById(R.id.feed_header_subtitle)
    protected val followButton: FollowButton = itemView.findViewById(R.id.feed_header_follow_button)

    /**
     * Each view's visibility is set on every call, so a recycled holder never keeps a view from an
     * earlier bind. When both images are given, image is used and validImage is ignored.
     */
    protected fun bindHeader(title: CharSequence?, subtitle: CharSequence?, image: Image? = null, validImage: ValidImage? = null, followSection: Section? = null) {
        ViewUtils.setTextOrGone(titleView, title)
        ViewUtils.setTextOrGone(subtitleView, subtitle)
        if (image == null && validImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            // The avatar is cropped to a circle, and the placeholder shows until the image loads.
            val request = ImageManager.create(itemView.context).circleCrop().placeholder(R.drawable.avatar_placeholder)
            (if (image != null) request.load(image) else request.load(validImage)).into(avatarView)
        }
        // Your own section never gets a follow button, whatever the caller passes.
        if (followSection == null || followSection.isOwnSection) {
            followButton.visibility = View.GONE
        } else {
            followButton.visibility = View.VISIBLE
            followButton.setSection(followSection)
            followButton.setFeedId(followSection.feedId)
        }
    }
}

/** The header of a magazine: its title, description and author, with a follow button. */
class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : FeedHeaderViewHolder(parent) {
    init {
        titleView.setOnClickListener { actionHandler.openMagazineCover() }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The subtitle falls back to the author's name when the section has no description.
        bindHeader(section.title, section.tocSection.description ?: section.authorName, section.meta.authorImage, followSection = section)
    }
}

/** The header of a profile: the user's name, username and avatar. */
class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : FeedHeaderViewHolder(parent) {
    init {
        avatarView.setOnClickListener { actionHandler.openSectionPage("profile_header") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The username gets an "@" in front ("jdoe" becomes "@jdoe"). On your own profile the
        // follow button stays hidden.
        bindHeader(section.authorName ?: section.title, section.meta.authorUsername?.let { "@$it" }, section.meta.authorImage,
            followSection = section.takeUnless { section.isOwnSection })
    }
}

/** The header of a topic feed: the topic's title and the bar of its subsections. */
class TopicHeaderViewHolder(
    parent: ViewGroup,
    private val subsectionsBarState: QuaraVanView.SavedState?,
    private val actionHandler: SectionActions
) : FeedHeaderViewHolder(parent) {
    /**
     * The bar is added to itemView once, when the holder is built, so itemView must be a ViewGroup
     * for this cast to work.
     */
    private val subsectionsBar = TopicSpaceSubsectionsBar(parent.context).also {
        (itemView as ViewGroup).addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // This holder must only be bound to a TopicFeedHeaderItem; any other item throws a
        // ClassCastException here.
        val header = packageItem as TopicFeedHeaderItem
        // The parent topic is shown when there is one, otherwise the section itself.
        val topic = header.parentSection ?: section
        if (header.showHeader) {
            bindHeader(topic.title?.let { "#$it" }, topic.tocSection.description, followSection = topic)
        } else {
            // This hides every header view, but the subsections bar below is still handled.
            bindHeader(null, null)
        }
        val subsections = header.subsections
        // The bar stays hidden when there are no subsections or no saved bar state to restore.
        if (subsections.isNullOrEmpty() || subsectionsBarState == null) {
            subsectionsBar.visibility = View.GONE
        } else {
            subsectionsBar.visibility = View.VISIBLE
            subsectionsBar.setSubsections(subsections, section.remoteId, subsectionsBarState) { actionHandler.notifySubsectionSelected(it) }
        }
    }
}

/** The header of the daily edition: its title and today's date. */
class TodayHeaderViewHolder(parent: ViewGroup) : FeedHeaderViewHolder(parent) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // The date is read when the holder is bound, so a header bound before midnight shows
        // yesterday's date until it is bound again.
        val date = DateUtils.formatDateTime(itemView.context, System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY)
        bindHeader(section.title, date)
    }
}

/** The header of a community: its title and description, with a follow (join) button. */
class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : FeedHeaderViewHolder(parent) {
    init {
        titleView.setOnClickListener { actionHandler.openSectionPage("community_header") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        bindHeader(section.title, section.tocSection.description, section.meta.authorImage, followSection = section)
    }
}

/** The name and logo of the sponsor of a feed. */
class SponsorHeaderViewHolder(parent: ViewGroup) : FeedHeaderViewHolder(parent) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val sponsor = packageItem as SponsorHeaderItem
        bindHeader(sponsor.name, null, validImage = sponsor.image)
    }
}

/** The header of a group of items (a franchise): its title and description, opening the group's feed when tapped. */
class ListItem(parent: ViewGroup, private val actionHandler: SectionActions) : FeedHeaderViewHolder(parent) {
    /**
     * The click listener reads this when the tap happens, so it always uses the item bound last. A
     * tap before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var header: FranchiseHeaderItem

    init {
        // When the group has no section link, a tap does nothing.
        itemView.setOnClickListener { header.franchise.sectionLink?.let { actionHandler.openSubsection(it, "group_header") } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        header = packageItem as FranchiseHeaderItem
        bindHeader(header.title, header.description)
    }
}
