/*
 * Shows a storyboard cover card. bind fills in the section's tile image, the title, the author
 * name with a verified badge when a verified type is set, and a fixed type label. Taps on the
 * publisher or curated-by text open the item's resolved section link. The overflow button opens
 * the full less-like-this menu with share and add-to-magazine options. Child views are looked up
 * once at construction.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import util.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.LessLikeThisOptions
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.FeedItem
import flipboard.service.Section
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.ui.ImageManager
import ui.SectionLinkResolver

class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), AdItemHost {

    /**
     * Set only by bind; being lateinit, getItem throws if called before a bind that had both a
     * section and an item.
     */
    private lateinit var feedItem: FeedItem

    private val coverImage: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherView: TextView
    private val actionBarOverflow: View
    private val headerContainer: View
    private val typeView: TextView

    init {
        LayoutInflater.from(context).inflate(LayoutRes.storyboardCoverItem, this)

        coverImage = findViewById(IdRes.coverItemImage)
        titleView = findViewById(IdRes.coverItemTitle)
        curatedByView = findViewById(IdRes.coverCuratedByText)
        publisherView = findViewById(IdRes.coverPublisherName)
        actionBarOverflow = findViewById(IdRes.itemActionBarOverflow)
        headerContainer = findViewById(IdRes.headerDetailContainer)

        // The type label is looked up inside the header container, not the whole layout.
        typeView = headerContainer.findViewById(IdRes.carouselItemType)
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
    }

    override fun canScroll(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): StoryboardCoverItemView {
        return this
    }

    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        // Both a section and an item are required; if either is missing the view keeps whatever it
        // showed before.
        if (section == null) return
        if (item == null) return

        feedItem = item

        val sourceIcon = item.section?.tileImage

        if (sourceIcon != null) {
            ImageManager.with(context)
                .load(sourceIcon)
                .into(coverImage)
        } else {
            // Without a tile image the cover image is hidden.
            coverImage.visibility = View.GONE
        }

        titleView.text = item.title
        // Resolved once per bind; when it is null, taps on the publisher and curated-by text do
        // nothing.
        val link = SectionLinkResolver.resolve(item)

        // Any non-null verified type shows the badge at the end of the publisher text; 0 sets no
        // drawable.
        val verificationDrawable = if (item.verifiedType != null) DrawableResourceIds.verifiedBadge else 0

        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, verificationDrawable, 0
        )

        publisherView.setTextOrHide(item.authorDisplayName)
        typeView.setTextOrHide(context.getText(StringRes.storyboardItemType))

        publisherView.setOnClickListener {
            if (link != null) {
                SectionLinkRouter.create(link)
                    .open(context, "sectionLink")
            }
        }
        curatedByView.setOnClickListener {
            if (link != null) {
                SectionLinkRouter.create(link)
                    .open(context, "sectionLink")
            }
        }
        // Casts the context to FlipboardActivity, so this view must be created with such an
        // activity as its context.
        actionBarOverflow.setOnClickListener {
            LessLikeThisOptions.showOverflowMenuFull(
                activity = context as FlipboardActivity,
                anchor = getView(),
                item = item,
                section = section,
                showShare = true,
                showAddToMagazine = true,
            )
        }
    }

    fun isSelectable(): Boolean {
        return false
    }
}
