/*
 * Binds a GenericItem into one of three post layouts, which the factory picks from the view type.
 * The constructor looks up each view once and hands header, attribution and footer binding to
 * three helper objects. bind then fills in the media area, paywall badge, title with an optional
 * coloured label, description, avatar and publisher line. The click listeners set in init read the
 * genericItem field when tapped. bind must therefore run before any click, or the lateinit read
 * throws. recycle only resets the paywall indicator.
 */
package app.cynono

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.VideoYoutubeItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R
import app.cynono.SectionFeedAdapter.FeedViewTypes.ViewType
import app.ui.ImageManager
import app.ui.SectionActions
import app.ui.TextHelper
import util.ViewUtils

class GenericItemViewHolder private constructor(section: Section, itemView: View, private val isOverlay: Boolean, private val isSmallSize: Boolean, private val actionHandler: SectionActions) : PackageItemHolder(itemView) {

    /**
     * Nullable because findViewById may find no such view in the inflated layout; bind reaches
     * each nullable view only through safe calls or a null check.
     */
    private val aspectRatioLayout: FixedAspectRatioFrameLayout?
    private val divider: View?
    private val mediaGroup: FLMediaViewGroup?
    private val mediaView: FLMediaView?
    private val paywallIndicator: PaywallIndicatorView
    private val titleView: TextView
    private val descriptionView: TextView?
    private val avatarView: FLMediaView
    private val publisherNameView: TextView
    /**
     * Resolved on first access, which bind makes only when the item has a label.
     */
    private val accentColorLazy: Lazy<Int>
    /**
     * Used as the publisher text colour in place of the theme colour when isOverlay is true.
     */
    private val fallbackColor: Int
    private val imageHelper: StatusHeaderView
    private val metaHelper: AttributionBinder
    private val buttonHelper: StatusFooterView


    /**
     * Set on every bind and read by the click listeners at tap time, so a rebound holder opens its
     * newest item.
     */
    private lateinit var genericItem: GenericItem

    init {
        aspectRatioLayout = itemView.findViewById(R.id.generic_item_aspect_ratio_layout)
        divider = itemView.findViewById(R.id.divider)
        mediaGroup = itemView.findViewById(R.id.media_group)
        mediaView = itemView.findViewById(R.id.media_view)
        paywallIndicator = itemView.findViewById(R.id.paywall_indicator)
        titleView = itemView.findViewById(R.id.title)
        descriptionView = itemView.findViewById(R.id.description)
        avatarView = itemView.findViewById(R.id.icon_image)
        publisherNameView = itemView.findViewById(R.id.generic_publisher_name)
        accentColorLazy = bindColor(this, R.color.toc_status_text_color)
        fallbackColor = ViewUtils.getColor(itemView.context, R.color.gray_highlight)
        imageHelper = StatusHeaderView(itemView, actionHandler, true, isOverlay)
        metaHelper = AttributionBinder(section, itemView, actionHandler, isOverlay)
        buttonHelper = StatusFooterView(itemView, actionHandler)

        itemView.setOnClickListener { actionHandler.openItemInSection(genericItem.item, itemView, "layout") }
        avatarView.setOnClickListener {
            // Does nothing when the bound item has no section link.
            genericItem.sectionLink?.let { actionHandler.openSubsection(it) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException for any other PackageItem; after it, packageItem is smart-cast
        // to GenericItem.
        packageItem as GenericItem
        genericItem = packageItem
        imageHelper.bind(packageItem)
        metaHelper.bind(packageItem.item.legacyItem as FeedItem, packageItem.isInGroup)
        buttonHelper.bind(packageItem.item)
        // Audio items get a square frame; all others get 1.7778, which is 16/9.
        aspectRatioLayout?.aspectRatio = if (packageItem.item is AudioItem) 1f else 1.7778f

        itemView.context.run {
            when {
                // A single mediaView loads only the first image and passes null when there are
                // none. Otherwise every image becomes a Media.Image for the group.
                mediaView != null -> ImageManager.create(this).load(packageItem.images?.firstOrNull()).into(mediaView)
                else -> packageItem.images?.map { FLMediaViewGroup.Media.Image(it) }
                        ?.takeUnless { it.isEmpty() }
                        .run {
                            // Null covers both no images and an empty list, since takeUnless turns
                            // an empty list into null. The text then gets four lines and the image
                            // frame and divider are hidden.
                            if (this == null) {
                                descriptionView?.maxLines = 4
                                aspectRatioLayout?.visibility = View.GONE
                                divider?.visibility = View.GONE
                            } else {
                                // With images, the description gets only two lines so the visible
                                // media area has room.
                                descriptionView?.maxLines = 2
                                aspectRatioLayout?.visibility = View.VISIBLE
                                divider?.visibility = View.VISIBLE
                                mediaGroup?.setMedia(this, null, null)
                            }
                        }
            }
            // Visibility is set on every bind so that a recycled holder does not keep a badge from
            // an earlier item.
            paywallIndicator.visibility = if (packageItem.item.hasPaywall) View.VISIBLE else View.GONE
            paywallIndicator.overlay = isOverlay
            paywallIndicator.setUseSmallVariant(isSmallSize)
            if (packageItem.label == null) {
                titleView.text = packageItem.text
            } else {
                // With label "3" and text "Foo" this builds "3. Foo", with the colour span
                // covering offsets 0 to 3, that is "3. ". SpannedString then stores an immutable
                // copy.
                titleView.text = SpannableStringBuilder().apply {
                    val labelColor = ForegroundColorSpan(accentColorLazy.value)
                    val from = length
                    append("${packageItem.label}. ")
                    setSpan(labelColor, from, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    append(packageItem.text)
                }.let { SpannedString(it) }
            }
            // Only the large variant shows the date in the description view; every other type
            // hides that view, whatever maxLines was set above.
            if (packageItem.viewType == ViewType.ITEM_POST_LARGE) {
                descriptionView?.let { ViewUtils.setTextOrHide(it, packageItem.dateText) }
            } else {
                descriptionView?.visibility = View.GONE
            }

            val sectionLink = packageItem.sectionLink
            val image = sectionLink?.image
            when {
                // The avatar appears only when the section link has an image and the attribution
                // helper shows no actor, so the two never appear together.
                image != null && !metaHelper.hasActor() -> {
                    avatarView.visibility = View.VISIBLE
                    ImageManager.create(this).load(image).placeholder(R.drawable.avatar_default_frame).circleCrop().into(avatarView)
                }
                else -> avatarView.visibility = View.GONE
            }

            val typeface = FlipboardManager.instance.typeface
            val price = (packageItem.item.legacyItem as FeedItem).itemPrice
            // Overlay, meaning the full-page layout, uses the fixed fallback colour; otherwise the
            // theme's gray_dark attribute is read.
            val color = if (isOverlay) fallbackColor else ViewUtils.getThemeColor(this, R.attr.gray_dark)
            val isVideo = packageItem.item is VideoYoutubeItem
            val authorName = (packageItem.item as? AuthorInterface)?.authorDisplayName
            // The callback passes any link it receives to openSubsection.
            publisherNameView.text = TextHelper.buildSectionLinkText(this, sectionLink, packageItem.sectionName, price, color, typeface, isVideo, authorName) { link -> actionHandler.openSubsection(link) }
            // Passing 0 clears the start drawable, so a recycled holder drops the featured icon
            // from an earlier item.
            publisherNameView.setCompoundDrawablesWithIntrinsicBounds(if (packageItem.isFeatured) R.drawable.j_alt else 0, 0, 0, 0)
        }
    }

    /**
     * Must be called from outside, since bind never resets the paywall indicator itself.
     */
    fun recycle() {
        paywallIndicator.reset()
    }

    companion object Factory {
        /**
         * MEDIUM and LARGE share one layout and differ only in bind's description handling.
         * isOverlay is true only for FULL_PAGE and isSmallSize only for SMALL. Any other view type
         * throws IllegalArgumentException before inflation. The view is inflated against the
         * parent without attaching it.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions) = GenericItemViewHolder(section, LayoutInflater.from(parent.context).inflate(when (viewType) {
            ViewType.ITEM_POST_SMALL -> R.layout.section_item_post_small
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE -> R.layout.section_item_post_medium
            ViewType.ITEM_POST_FULL_PAGE -> R.layout.section_item_post_full_page
            else -> throw IllegalArgumentException("View type ($viewType) is not supported " +
                    "by ${GenericItemViewHolder::class.java.simpleName}!")
        }, parent, false), viewType == ViewType.ITEM_POST_FULL_PAGE, viewType == ViewType.ITEM_POST_SMALL, actionHandler)
    }
}
