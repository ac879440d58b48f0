/*
 * Binds a cover header item into the package header layout. It fills the header image with its
 * optional attribution, the title, the author avatar and byline, a follow button, a subtitle built
 * from the description, and the two corner brackets. The constructor looks up the views once and
 * wires the author container to open the author's section through the SectionActions handler. bind
 * must run before that container is clicked, because the listener reads the lateinit packageHeader
 * that only bind assigns. Most views get their visibility set in both branches of each bind, so
 * values left from an earlier item are overwritten.
 */
package app.cynono

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ui.ImageManager
import app.ui.SectionActions
import app.ui.buildAuthorLine
import app.ui.linkifySpannable
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.ViewUtils

class PackageHeaderViewHolder2(parent: ViewGroup, private val actionHandler: SectionActions) : PackageItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)), ActivePageRecyclerViewWrapper.ActivePageHolder {
    private val headerImageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val headerImage: FLMediaView
    private val headerImageAttribution: TextView
    private val headerTitle: TextView
    private val authorContainer: View
    private val avatar: FLMediaView
    private val author: TextView
    private val timestamp: TextView
    private val followButton: FollowButton
    private val subtitle: TextView
    private val disclaimerTextView: TextView
    private val disclaimerDivider: View
    private val cornerBracketTopLeft: View
    private val cornerBracketBottomRight: View
    /**
     * Reassigned on every bind; the click listener reads it at click time, so a tap acts on the
     * most recently bound item.
     */
    private lateinit var packageHeader: CoverHeaderItem

    init {
        headerImage = itemView.findViewById<FLMediaView>(R.id.package_header_image)
        headerImageAttribution = itemView.findViewById<TextView>(R.id.package_header_image_attribution)
        headerTitle = itemView.findViewById<TextView>(R.id.package_header_title)
        authorContainer = itemView.findViewById<View>(R.id.package_header_author_container)
        avatar = itemView.findViewById<FLMediaView>(R.id.package_header_avatar)
        author = itemView.findViewById<TextView>(R.id.package_header_author)
        timestamp = itemView.findViewById<TextView>(R.id.package_header_timestamp)
        followButton = itemView.findViewById<FollowButton>(R.id.package_header_author_follow_button)
        subtitle = itemView.findViewById<TextView>(R.id.package_header_subtitle)
        disclaimerTextView = itemView.findViewById<TextView>(R.id.package_header_disclaimer_text_view)
        disclaimerDivider = itemView.findViewById<View>(R.id.package_header_disclaimer_divider)
        cornerBracketTopLeft = itemView.findViewById<View>(R.id.package_header_corner_bracket_top_left)
        cornerBracketBottomRight = itemView.findViewById<View>(R.id.package_header_corner_bracket_bottom_right)
        // A click does nothing when the header has no author section link; otherwise the link is
        // passed on with the string "package_author".
        authorContainer.setOnClickListener { view ->
            val link = this@PackageHeaderViewHolder2.packageHeader.authorSectionLink
            if (link != null) {
                actionHandler.openSubsection(link, "package_author")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any other PackageItem subtype, so this holder can
        // only be bound to CoverHeaderItem.
        packageHeader = packageItem as CoverHeaderItem
        val context = itemView.context
        if (packageHeader.image == null) {
            headerImageContainer.visibility = View.GONE
            headerImageAttribution.visibility = View.GONE
        } else {
            headerImageContainer.visibility = View.VISIBLE
            ImageManager.create(context)
                .load(packageHeader.image).into(headerImage)
            headerImageAttribution.visibility = View.VISIBLE
            // Without an attribution the text stays null, and setTextOrGone then hides the
            // attribution view, overriding the VISIBLE set just above.
            var accessibilityDescriptionText: String? = null
            val attribution: String? = packageHeader.attribution
            if (attribution != null) {
                accessibilityDescriptionText = context.getString(R.string.image_attribution, attribution)
            }
            ViewUtils.setTextOrGone(headerImageAttribution, accessibilityDescriptionText)
            // The margin uses the attribution's final visibility: 0 when an attribution line sits
            // below the image, otherwise the package_header_image_margin_bottom dimension in
            // pixels.
            val params = headerImageContainer.getLayoutParams() as ViewGroup.MarginLayoutParams
            params.bottomMargin = if (headerImageAttribution.visibility == View.VISIBLE) 0 else context.getResources().getDimensionPixelSize(R.dimen.package_header_image_margin_bottom)
            // The changed params are set back on the container so it picks up the new bottom
            // margin.
            headerImageContainer.setLayoutParams(params)
        }
        headerTitle.setText(packageHeader.title)

        if (packageHeader.authorImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            // The avatar is circle-cropped and shows avatar_placeholder while loading.
            ImageManager.create(context).circleCrop().placeholder(R.drawable.avatar_placeholder)
                .load(packageHeader.authorImage).into(avatar)
        }

        val feedItem = packageHeader.coverItem.getLegacyItem() as FeedItem
        // Show the verified badge only when the author has a verified type
        val verifiedIconRes = if (feedItem.verifiedType != null) R.drawable.ic_verified_badge else 0
        // Passing 0 as the end drawable removes it, so a badge from a previously bound item is
        // cleared.
        author.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIconRes, 0)
        val authorColor = ViewUtils.getAttrColor(context, R.attr.authorTextColor)
        val authorText = buildAuthorLine(feedItem, context, authorColor, FlipboardManager.instance.authorLineSetting, null)
        ViewUtils.setTextOrGone(author, authorText)
        // The timestamp is hidden on every bind, whatever the item holds.
        timestamp.visibility = View.GONE

        val sectionLink = feedItem.authorSectionLink
        // With no author link, the lookup is skipped and followedSection stays null, which keeps
        // the follow button hidden.
        val followedSection = sectionLink?.let { sectionLink ->
            FlipboardManager.instance.user.findSection(sectionLink)
        }

        // The follow button appears only when the header allows it, the author section was found,
        // and that author is not already followed. It receives the current feed's remoteId as its
        // feed id.
        if (packageHeader.showAuthorFollowButton && followedSection != null && !followedSection.isFollowedAuthor) {
            followButton.visibility = View.VISIBLE
            followButton.setFrom("package_author")
            followButton.setSection(followedSection)
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }

        var description = packageHeader.description
        // The disclaimer views show only when the section has an item from remote; otherwise the
        // description is used unchanged.
        if (!section.hasItemFromRemote()) {
            disclaimerTextView.visibility = View.GONE
            disclaimerDivider.visibility = View.GONE
        } else {
            // The string searched for is the disclaimer view's own text, which this holder never
            // sets.
            if (description != null && description.contains(disclaimerTextView.text)) {
                // The description already carries the disclaimer text, so the separate disclaimer is hidden.
                disclaimerTextView.visibility = View.GONE
                disclaimerDivider.visibility = View.GONE
            } else {
                disclaimerTextView.visibility = View.VISIBLE
                disclaimerDivider.visibility = View.VISIBLE

                val disclaimerIndex = description?.let { description ->
                    description.indexOf(disclaimerTextView.text.toString())
                }

                if (disclaimerIndex != null && disclaimerIndex >= 0) {
                    description = description?.substring(0, disclaimerIndex)?.let { description ->
                        description.trim()
                    }
                }
            }
        }
        // The subtitle is linkified in the subtitle_link color, and tapping a section link opens
        // it through actionHandler.openSubsection. A null description hides the subtitle view.
        val spannedSubtitle = description?.let { description ->
            linkifySpannable(description, null, ViewUtils.getColorCompat(context, R.color.subtitle_link), null, false) { sectionLink ->
                actionHandler.openSubsection(sectionLink)
            }
        }
        ViewUtils.setTextOrGone(subtitle, spannedSubtitle)

        // A single hideBrackets flag shows or hides both corner brackets together.
        val showBrackets = !packageHeader.hideBrackets
        cornerBracketTopLeft.visibility = if (showBrackets) View.VISIBLE else View.GONE
        cornerBracketBottomRight.visibility = if (showBrackets) View.VISIBLE else View.GONE
    }
}
