/*
 * Inflates and binds the header row of a package, showing its title, a clickable description, the
 * author's avatar, name and verified badge, and a follow button. The constructor finds every view
 * once, and the author click listener is attached in init. bind stores the current
 * PackageHeaderItem, and that listener reads it later, so the same listener follows each recycled
 * item.
 */
package app.cynono

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import util.ViewUtils
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ui.SectionActions as ActionHandler
import app.ui.ImageManager
import app.ui.toClickableText
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.fl_package_view_header, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(IdRes.packageTitle)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.packageDescription)
    private val authorView = itemView.findViewById<TextView>(IdRes.packageAuthor)
    private val avatarView = itemView.findViewById<FLMediaView>(IdRes.packageAvatar)
    private val followButton = itemView.findViewById<FollowButton>(IdRes.packageFollowContainer)
    private val authorContainer = itemView.findViewById<LinearLayout>(IdRes.packageAuthorContainer)

    /**
     * Set by bind. An author click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: PackageHeaderItem

    init {
        // Does nothing when the bound header has no authorSectionLink.
        authorContainer.setOnClickListener { view ->
            packageHeader.authorSectionLink?.let {
                actionHandler.openSubsection(it, "package_author")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if the adapter passes any other PackageItem type.
        val packageHeader = packageItem as PackageHeaderItem
        this.packageHeader = packageHeader
        titleView.text = packageHeader.title
        // A null description gives null text. Links in the description use the link colour and
        // open a subsection.
        val text = packageHeader.description?.let { it.toClickableText(null, ViewUtils.getColorCompat(itemView.context, ColorRes.link_color)) { sectionLink ->
            actionHandler.openSubsection(sectionLink)
        } }
        ViewUtils.setTextOrGone(descriptionView, text)

        // Setup author
        val authorImage = packageHeader.authorImage

        if (authorImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).circle().placeholder(DrawableResourceIds.image_placeholder_empty).load(authorImage).into(avatarView)
        }

        // The verified icon goes in the end slot. 0 in the other slots, or in the end slot when
        // the author is unverified, means no drawable.
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (packageHeader.isAuthorVerified) DrawableResourceIds.icon_time_verified else 0, 0)
        authorView.text = packageHeader.authorSectionLink?.getTitle()
        // The author's Section is looked up through the current user, so it is null whenever the
        // header has no author link.
        val authorSection = packageHeader.authorSectionLink?.let { FlipboardManager.instance.user.getSectionForLink(it) }

        // All three conditions must hold: showFollowButton is true, the section is found, and it
        // is not the user's own section. The follow feed id comes from the section being bound,
        // not from the author.
        if (packageHeader.showFollowButton && authorSection != null && !authorSection.isOwnSection) {
            followButton.visibility = View.VISIBLE
            followButton.setFrom("package_author")
            followButton.setSection(authorSection)
            followButton.setFeedId(section.feedId)
        } else {
            followButton.visibility = View.GONE
        }
    }

}
