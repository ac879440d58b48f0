/*
 * Binds one storyboard tile of a package to a FeedItem: tile image and derived colors, title and
 * description, curator details, a sponsor header, a footer through StatusHeaderView and an
 * attribution row through AttributionBinder. The constructor inflates the layout and resolves
 * every child view once. bind accepts only a FeedPackageItem or a SimplePackageItem, stores its
 * item and group flag in contentItem and inGroup, and then runs the per-part binders. The click
 * handlers read that stored state, so taps on the tile, the curator area and the sponsor header
 * all act through actionHandler on the item from the latest bind.
 */
package app.cynono

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.Section
import app.resources.BoolResources
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.ui.ImageManager
import app.ui.SectionActions
import ui.SectionLinkResolver
import util.ViewUtils

/**
 * Storyboard tile binder for curated packages.
 * Supports tiles rendering `flipboard.model.FeedItem` as `PackageItem`s.
 */
class StoryboardSectionItemViewHolder(
    parent: ViewGroup, section: Section, private val actionHandler: SectionActions
) : PackageItemHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.storyboard_item, parent, false)) {
    private val tileImageView = itemView.findViewById<FLMediaView>(IdRes.storyboard_item_image)
    private val titleView = itemView.findViewById<TextView>(IdRes.storyboard_item_title)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.storyboard_item_description)

    /**
     * The sponsor views are looked up inside sponsorHeader, so they appear and disappear along
     * with it.
     */
    private val sponsorHeader = itemView.findViewById<View>(IdRes.storyboard_item_sponsor_header)
    private val sponsorBrandName = sponsorHeader.findViewById<TextView>(IdRes.sponsored_gateway_header_brand_name)
    private val sponsorImageView = sponsorHeader.findViewById<ImageView>(IdRes.sponsored_gateway_header_image)
    private val sponsorPresentedBy = sponsorHeader.findViewById<TextView>(IdRes.sponsored_gateway_header_presented_by)
    private val sponsorOpenView = sponsorHeader.findViewById<View>(IdRes.sponsored_gateway_open_sponsor_view)

    private val typeIndicatorContainer = itemView.findViewById<View>(IdRes.storyboard_type_indicator_container)
    private val itemTypeView = typeIndicatorContainer.findViewById<TextView>(IdRes.franchise_carousel_item_type)

    private val publisherDetailContainer = itemView.findViewById<View>(IdRes.storyboard_publisher_detail_container)
    private val publisherAvatarView =
        publisherDetailContainer.findViewById<FLMediaView>(IdRes.storyboard_item_publisher_avatar)
    private val curatedByView =
        publisherDetailContainer.findViewById<TextView>(IdRes.storyboard_item_curated_by)
    private val curatorNameView = publisherDetailContainer.findViewById<TextView>(IdRes.storyboard_item_curator_name)

    private val contentBackground = itemView.findViewById<View>(IdRes.storyboard_item_content_background)

    private val footerBinder = StatusHeaderView(itemView, actionHandler, true, true)
    /**
     * The attribution row uses overlay colors, and its container is set GONE whenever the row is
     * hidden, for example for every sponsored item that is not a status.
     */
    private val attributionBinder =
        AttributionBinder(section, itemView, actionHandler, true, true)

    /**
     * bind must run before any tap on the tile, because reading this lateinit property before
     * assignment throws.
     */
    private lateinit var contentItem: FeedItem

    private var inGroup = false

    init {
        // The listener is installed once and reads contentItem and inGroup at tap time, so it
        // follows every rebind of the holder.
        itemView.setOnClickListener { view: View -> onItemClick(view) }
    }

    private fun onItemClick(view: View) {
        // When toValidItem returns null for the item, the tap does nothing.
        val item = toValidItem(contentItem, inGroup) ?: return
        actionHandler.openItemInSection(item, itemView, "layout")
    }

    private fun onSectionLinkClick(link: ValidSectionLink?, view: View) {
        // A tap on the curator area does nothing when the link resolved during bind is null.
        if (link != null) {
            actionHandler.openSubsection(link, "sectionLink")
        }
    }

    private fun onSponsorClick(url: String?, view: View) {
        actionHandler.openUrl(url ?: return)
    }

    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context = itemView.context
        // The light-mode logo is used only when no package image is given and the device is not in
        // dark mode; every other case uses the dark-mode logo. For example, a package with an
        // image in light mode still shows the dark-mode logo.
        val logoUrl = if (image == null && !ViewUtils.isDarkMode(context)) {
            item.sponsoredItemLogoImageUrlLightMode?.toString()
        } else {
            item.sponsoredItemLogoImageUrlDarkMode?.toString()
        }
        if (logoUrl != null) {
            sponsorImageView.visibility = View.VISIBLE
            ImageManager.create(context).loadUrl(logoUrl).fit().intoImageView(sponsorImageView)
        } else {
            // A missing logo URL hides the image view rather than leaving an old logo from a
            // reused tile.
            sponsorImageView.visibility = View.GONE
        }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            publisherAvatarView.visibility = View.GONE
        } else {
            // The avatar sits inside publisherDetailContainer, so it still stays hidden when
            // bindCuratedBy hides that container.
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.create(context)
                .circle()
                .placeholder(DrawableResourceIds.avatar_placeholder)
                .load(authorImage)
                .into(publisherAvatarView)
        }
    }

    private fun bindCuratedBy(item: FeedItem) {
        val authorName = item.authorDisplayName
        // A blank author name hides the whole publisher area, including its avatar and click
        // target.
        if (authorName.isNullOrBlank()) {
            publisherDetailContainer.visibility = View.GONE
        } else {
            publisherDetailContainer.visibility = View.VISIBLE
            // Passing 0 removes the end drawable, so a reused tile for an item with no verified
            // type drops an earlier badge.
            val verifiedRes = if (item.verifiedType != null) {
                DrawableResourceIds.verified_badge
            } else 0
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedRes, 0)
            ViewUtils.setTextOrHide(curatorNameView, authorName)
        }
    }

    private fun bindColors(item: FeedItem, context: Context) {
        val tileImg = item.section?.tileImage
        if (tileImg != null) {
            ImageManager.create(context).load(tileImg).into(tileImageView)
        } else {
            // The image is cleared so that a reused tile without a tile image does not keep the
            // previous item's picture.
            tileImageView.clear()
        }
        // use the image's background color hint unless the item prefers a neutral background,
        // otherwise fall back to the theme colors
        val bgColor = if (tileImg != null && tileImg.backgroundColorHint != null
            && item.itemRenderHints?.prefersNeutralBackgroundColor != true) {
            tileImg.backgroundColorHint
        } else null
        // When a hint background is used, every text and the sponsor button turn white. Without
        // one, they use the theme's primary text color and sponsor_button_tint, and both
        // backgrounds use tile_background.
        val textColor = if (bgColor == null) {
            ViewUtils.getColor(context, BoolResources.text_primary)
        } else {
            Color.WHITE
        }
        curatedByView.setTextColor(textColor)
        sponsorPresentedBy.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        descriptionView.setTextColor(textColor)
        sponsorBrandName.setTextColor(textColor)
        val openMagTintColor = if (bgColor != null) {
            Color.WHITE
        } else {
            ViewUtils.getColor(context, BoolResources.sponsor_button_tint)
        }
        sponsorOpenView.backgroundTintList = ColorStateList.valueOf(openMagTintColor)
        contentBackground.setBackgroundColor(
            bgColor ?: ViewUtils.getColor(context, BoolResources.tile_background)
        )
        sponsorHeader.setBackgroundColor(
            bgColor ?: ViewUtils.getColor(context, BoolResources.tile_background)
        )
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        val packageItemImage: Image?
        if (packageItem is FeedPackageItem) {
            contentItem = packageItem.item
            inGroup = packageItem.isInGroup
            packageItemImage = packageItem.image
        } else if (packageItem is SimplePackageItem) {
            contentItem = packageItem.item
            inGroup = false
            packageItemImage = packageItem.image
        } else {
            // Any other PackageItem type is rejected, and this happens before any view is touched.
            throw IllegalStateException(
                "Invalid package type passed to StoryboardSectionItemViewHolder")
        }
        bindColors(contentItem, context)
        titleView.text = contentItem.title
        // A non-blank caption hides the description. Only when the caption is blank is the
        // description shown, and only if it is non-blank.
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            ViewUtils.setTextOrHide(descriptionView, contentItem.description)
        }

        bindAuthorAvatar(contentItem, context)
        bindCuratedBy(contentItem)
        footerBinder.bind(contentItem)
        ViewUtils.setTextOrHide(itemTypeView, context.getText(StringRes.storyboard_item_type))

        // The link is resolved once per bind and captured by the listener, so a tap uses this
        // item's link even if resolving again later would give another result.
        val curatorLink = SectionLinkResolver.resolve(contentItem)
        publisherDetailContainer.setOnClickListener { view -> onSectionLinkClick(curatorLink, view) }

        if (contentItem.isSponsoredByBrand) {
            ViewUtils.setTextOrHide(sponsorBrandName, contentItem.sponsoredBy)
            ViewUtils.setTextOrHide(sponsorPresentedBy, context.getText(StringRes.sponsor_presented_by))
            bindSponsorLogo(packageItemImage, contentItem)
            val sponsorUrl = contentItem.sponsorUrl
            // A blank sponsor URL hides the open button and makes the header non-clickable.
            // setOnClickListener(null) alone would leave it clickable.
            if (!sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener { view -> onSponsorClick(sponsorUrl, view) }
            } else {
                sponsorOpenView.visibility = View.GONE
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            }
            sponsorHeader.visibility = View.VISIBLE
            // isSponsored is true here, so for a non-status item the attribution row is hidden,
            // while status items ignore the flag.
            attributionBinder.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            attributionBinder.bind(contentItem, false)
        }
    }
}
