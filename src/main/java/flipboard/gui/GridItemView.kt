/*
 * Shows one square grid tile for a magazine, a board or a table-of-contents section: a background
 * image with a title, a subtitle and small icons. Each public bind method resets the background,
 * the text and every icon's visibility, so a tile can be rebound to a different item. onMeasure
 * sizes every child against a square the width of the slot. onLayout then places them by hand: the
 * background fills the tile, the title and subtitle stack at the top left, the options icon sits
 * top right and the other icons run along the bottom right.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import app.melsarix.GridItem
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.ui.ImageManager
import util.StringFormatter

class GridItemView(context: Context) : ItemLayoutBase(context) {
    private val backgroundImageView by bindView<FLMediaView>(IdRes.grid_item_background)
    val titleTextView by bindView<TextView>(IdRes.grid_item_title)
    private val subtitleTextView by bindView<TextView>(IdRes.grid_item_subtitle)
    private val typeIconView by bindView<ImageView>(IdRes.grid_item_type_icon)
    private val privateIconView by bindView<ImageView>(IdRes.grid_item_private_icon)
    private val iconsSpacerView by bindView<View>(IdRes.grid_item_icons_spacer)
    private val optionsIconView by bindView<ImageView>(IdRes.grid_item_options_icon)

    /**
     * Inflates the layout into this view; the bound child views above are found in it.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.grid_item_view, this)
    }

    private fun bindSectionItem(section: TocSection, showOptions: Boolean, placeholderResId: Int) {
        // Clears the previous image first, so a reused tile does not keep showing the last item's
        // picture.
        backgroundImageView.clear()
        // The thumbnail comes from the current user's stored section matched by remoteid, not from
        // the passed section; with no match the load gets null.
        val cachedSection = FlipboardManager.instance.currentUser.findSectionById(section.remoteid)
        val thumbnailImage = cachedSection?.tocItem?.availableImage
        ImageManager.create(context)
                .placeholder(placeholderResId)
                .load(thumbnailImage)
                .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = section.title

        privateIconView.visibility = View.VISIBLE

        // The type marker shows only for sections that have a root topic.
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else View.GONE
        typeIconView.setImageResource(DrawableResourceIds.invite_f_alt)

        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    private fun bindMagazine(magazine: Magazine, showOwnership: Boolean, showOptions: Boolean, placeholderResId: Int) {
        backgroundImageView.clear()
        ImageManager.create(context)
                .placeholder(placeholderResId)
                .load(magazine.image)
                .into(backgroundImageView)

        // Hides the icons and blanks the subtitle up front, so only the ownership branch below can
        // turn them back on.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""

        titleTextView.text = magazine.title
        if (showOwnership) {
            // The private marker shows only when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            // Magazines owned by someone else get a marker and the owner's name
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.uid) {
                typeIconView.setImageResource(DrawableResourceIds.invite_m_alt)
                typeIconView.visibility = View.VISIBLE
                // With no author display name the subtitle is set to null and shows nothing.
                subtitleTextView.text = magazine.author?.authorDisplayName?.let {
                    StringFormatter.format(resources.getString(StringRes.by_author_format), it)
                }
            }
        }
        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val nextLeft = paddingLeft
        val nextTop = paddingTop
        // Bounds are relative to this view, so the parent offsets are subtracted out; for example,
        // left 100, right 400 and paddingRight 10 give contentRight 290.
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        ItemLayoutBase.layoutFill(backgroundImageView, nextLeft, nextTop, contentRight, contentBottom)
        // The options icon takes the top-right corner; its returned extent is taken off
        // contentRight so the title stops short of it.
        val titleRight = contentRight - ItemLayoutBase.layoutRightAligned(optionsIconView, contentRight, nextTop, contentBottom, Gravity.TOP)
        // The subtitle starts where the title ends: the title's returned extent is added to the
        // top.
        val nextTop2 = nextTop + ItemLayoutBase.layoutTopAligned(titleTextView, nextTop, nextLeft, titleRight, Gravity.START)
        ItemLayoutBase.layoutTopAligned(subtitleTextView, nextTop2, nextLeft, contentRight, Gravity.START)
        // The bottom row fills right to left: spacer at the edge, then the type icon, then the
        // private icon, each shifted left by what the previous one used.
        var nextRight = contentRight - ItemLayoutBase.layoutRightAligned(iconsSpacerView, contentRight, nextTop, contentBottom, Gravity.BOTTOM)
        nextRight -= ItemLayoutBase.layoutRightAligned(typeIconView, nextRight, nextTop, contentBottom, Gravity.BOTTOM)
        ItemLayoutBase.layoutRightAligned(privateIconView, nextRight, nextTop, contentBottom, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        // Both specs are built from the width, so the tile is always square: a 300px-wide slot
        // yields a 300x300 tile whatever height the parent offers.
        val suggestedMinimumSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        val suggestedMinimumHeight = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

        measureChildView(backgroundImageView, suggestedMinimumSpec, suggestedMinimumHeight)
        measureChildView(optionsIconView, suggestedMinimumSpec, suggestedMinimumHeight)
        // The options icon's measured width is counted as used, so the title wraps before reaching
        // it.
        measureChildWithMargins(
                titleTextView,
                suggestedMinimumSpec,
                ItemLayoutBase.measuredWidthWithMargins(optionsIconView),
                suggestedMinimumHeight,
                0
        )
        measureChildView(iconsSpacerView, suggestedMinimumSpec, suggestedMinimumHeight)
        measureChildView(typeIconView, suggestedMinimumSpec, suggestedMinimumHeight)
        measureChildView(privateIconView, suggestedMinimumSpec, suggestedMinimumHeight)
        // The taller of the two bottom icons sets how much height the icon row reserves.
        val maxIconsHeight = ItemLayoutBase.measuredHeightWithMargins(typeIconView).coerceAtLeast(ItemLayoutBase.measuredHeightWithMargins(privateIconView))
        val titleHeight = ItemLayoutBase.measuredHeightWithMargins(titleTextView)

        // The subtitle gets the height left after the title and icon row; for example, a 300px
        // tile with a 60px title and 24px icons leaves 216px, less padding and margins.
        measureChildWithMargins(
                subtitleTextView,
                suggestedMinimumSpec,
                0,
                suggestedMinimumHeight,
                maxIconsHeight + titleHeight
        )
        super.onMeasure(suggestedMinimumSpec, suggestedMinimumHeight)
    }

    /**
     * Only magazine and board items are bound; any other GridItem leaves the view as it was.
     */
    fun bindGridItem(melsaRixItem: GridItem, showOwnership: Boolean, showOptions: Boolean, placeholderResId: Int) {
        if (melsaRixItem is GridItem.MagazineItem) {
            this.bindMagazine(melsaRixItem.magazine, showOwnership, showOptions, placeholderResId)
        } else if (melsaRixItem is GridItem.BoardItem) {
            this.bindSectionItem(melsaRixItem.boardInfo, showOptions, placeholderResId)
        }
    }

    /**
     * Unlike a board item, the image loads straight from the given section, and every icon,
     * including options, is hidden.
     */
    fun bindTocSection(tocSection: TocSection, placeholderResId: Int) {
        backgroundImageView.clear()
        ImageManager.create(context)
                .placeholder(placeholderResId)
                .load(tocSection.image)
                .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title

        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
