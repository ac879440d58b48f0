/*
 * Binds a status package item: a shared header, content and optional footer, the status number and
 * clickable text, and an optional embedded item card. Factory.create picks one of three layouts
 * from the view type, and the section-layout type also drops the footer. bind stores the item for
 * the click listeners set up in init, then shows or hides each part. Visibility and maxLines are
 * set on every bind because the holder is reused for other items.
 */
package app.cynono

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import util.ViewUtils
import flipboard.gui.FLMediaView
import flipboard.model.VideoYoutubeItem
import flipboard.service.Section
import app.ui.SectionActions as ActionHandler
import app.ui.ImageManager
import app.ui.toClickableText
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes

/**
 * Private, so instances come from Factory.create. When embeddedItemIsSection is true, no footer
 * view is made.
 */
class PackageStatusViewHolder private constructor(section: Section, itemView: View, private val actionHandler: ActionHandler, embeddedItemIsSection: Boolean) : BaseItemViewHolder(itemView) {

    private val statusContainer = itemView.findViewById<View>(IdRes.statusContainer)
    private val statusNumberView = itemView.findViewById<TextView>(IdRes.statusNumber)
    private val statusTextView = itemView.findViewById<TextView>(IdRes.statusText)

    private val embeddedContainer = itemView.findViewById<View>(IdRes.statusEmbeddedContainer)
    private val embeddedTitleView = itemView.findViewById<TextView>(IdRes.statusEmbeddedTitle)
    /**
     * Typed nullable and checked where it is used, because this view is not in every layout.
     */
    private val embeddedAvatarView: FLMediaView? = itemView.findViewById(IdRes.statusEmbeddedAvatar)
    private val embeddedImageView = itemView.findViewById<FLMediaView>(IdRes.statusEmbeddedImage)
    private val embeddedPublisherView = itemView.findViewById<TextView>(IdRes.statusEmbeddedPublisherName)
    /**
     * Layouts without a separate image container fall back to the image view, so showing or hiding
     * it toggles the image itself.
     */
    private val embeddedImageContainer: View = itemView.findViewById<View>(IdRes.statusEmbeddedImageContainer) ?: embeddedImageView

    private val headerView = ItemHeaderView(itemView, actionHandler, true, false)
    private val contentView = ItemContentView(section, itemView, actionHandler, false)
    private val footerView = if (embeddedItemIsSection) null else StatusFooterView(itemView, actionHandler)

    /**
     * Set by bind and read by both click listeners, which therefore require a prior bind.
     */
    private lateinit var statusItem: StatusPackageItem

    init {
        itemView.setOnClickListener { actionHandler.openItemInSection(statusItem.statusItem, itemView, "layout") }
        // Opens the embedded item, or does nothing when the bound status has no
        // contentItemWrapper.
        embeddedContainer.setOnClickListener { view -> statusItem.contentItemWrapper?.let { embedded -> actionHandler.openItemInSection(embedded.item, view, "layout") } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException for any PackageItem that is not a StatusPackageItem.
        val packageItem = packageItem as StatusPackageItem
        statusItem = packageItem
        headerView.bind(packageItem)
        packageItem.statusItem.legacyItem.also { status ->
            val grouped = packageItem.isInGroup
            contentView.bind(status, grouped)
        }
        // The footer is bound with the embedded item, or with null when there is none.
        footerView?.bind(packageItem.contentItemWrapper?.item)

        // Status info

        ViewUtils.setTextOrGone(statusNumberView, packageItem.numberLabel)
        val statusString = packageItem.text.takeIf { !Patterns.WEB_URL.matcher(it).matches() }
        val statusText = statusString?.let {
            it.toClickableText(packageItem.sectionLinks, ViewUtils.getColorCompat(itemView.context, ColorRes.link_color)) { sectionLink ->
                actionHandler.openSubsection(sectionLink)
            }
        }
        statusTextView.text = statusText
        // isNullOrBlank treats a null or whitespace-only result as empty, so a URL-only status
        // hides the whole container.
        statusContainer.visibility = if (statusText.isNullOrBlank()) View.GONE else View.VISIBLE

        // Embedded item display
        packageItem.contentItemWrapper?.also { embedded ->
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitleView.text = embedded.title
            // For YouTube items the author (empty if missing) and the YouTube string fill
            // mention_author_by. trim removes outer whitespace from the formatted result.
            val source = if (embedded.item is VideoYoutubeItem) {
                val itemSource = embedded.authorName ?: ""
                val partnerName = itemView.context.getString(StringRes.youtube)
                itemView.context.getString(StringRes.mention_author_by, itemSource, partnerName).trim()
            } else {
                embedded.authorName
            }

            embeddedPublisherView.text = source
            // also returns the non-null image, so the run branch only executes when the image is
            // null.
            embedded.image?.also { image ->
                embeddedImageContainer.visibility = View.VISIBLE
                ImageManager.with(itemView.context).load(image).into(embeddedImageView)
            } ?: run {
                embeddedImageContainer.visibility = View.GONE
            }

            // When the avatar view exists, it is shown with a circular image if authorImage is
            // present and hidden otherwise. Layouts without it skip this step.
            embeddedAvatarView?.also { avatarView ->
                embedded.authorImage?.also { icon ->
                    avatarView.visibility = View.VISIBLE
                    ImageManager.with(itemView.context).circle().placeholder(DrawableResourceIds.image_placeholder_empty).load(icon).into(avatarView)
                } ?: kotlin.run {
                    avatarView.visibility = View.GONE
                }
            }

            // With an embedded card the status text is capped at 3 lines; without one the cap is
            // 10.
            statusTextView.maxLines = 3
        } ?: kotlin.run {
            embeddedContainer.visibility = View.GONE
            statusTextView.maxLines = 10
        }
    }

    companion object Factory {
        /**
         * ITEM_STATUS_SECTION and ITEM_STATUS_SMALL have their own layouts, and every other view
         * type uses the default status layout.
         */
        fun create(section: Section, viewType: SectionFeedAdapter.FeedViewTypes.ViewType, parent: ViewGroup, actionHandler: ActionHandler): PackageStatusViewHolder {
            val layout = when (viewType) {
                SectionFeedAdapter.FeedViewTypes.ViewType.ITEM_STATUS_SECTION -> LayoutRes.fl_package_view_status_section
                SectionFeedAdapter.FeedViewTypes.ViewType.ITEM_STATUS_SMALL -> LayoutRes.fl_package_view_status_small
                else -> LayoutRes.fl_package_view_status
            }

            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return PackageStatusViewHolder(section, view, actionHandler, viewType == SectionFeedAdapter.FeedViewTypes.ViewType.ITEM_STATUS_SECTION)
        }
    }
}
