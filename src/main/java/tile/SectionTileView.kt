/*
 * A square grid tile that shows a Section's title, badge, type icon and loading spinner, plus
 * either a service sign-in panel or a cover image. Assigning `section` binds the views at once.
 * Attaching to a window subscribes to that section's item events, so the spinner and the binding
 * follow loading. Hover input runs from onHoverEvent through isHovered to onHoverChanged. That
 * path lazily inflates an overlay listing up to three cached item titles. showHoverTitles then
 * checks again that the tile is still hovered and shows the same section before it displays them.
 */
package tile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemTextBuilder
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.CoverUtils
import app.ui.ImageManager
import util.bindTo
import helpers.toTopicTitle
import reactive.ObserverAdapter
import reactive.SingleObserverAdapter
import reactive.StreamFilter
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import util.ViewUtils

class SectionTileView(context: Context) : ConstraintLayout(context) {
    /**
     * Read only inside bindSection, so it must be set before `section` is assigned; changing it
     * later does not rebind.
     */
    var placeholderResId: Int = 0
        set(value) {
            field = value
        }

    /**
     * Binding runs and the spinner is set from isInProgress. Assigning null leaves the previous
     * section's content on screen.
     */
    var section: Section? = null
        set(value) {
            field = value
            if (value != null) {
                bindSection(value)
                showSpinner(value.isInProgress)
            }
        }

    /**
     * This block sits above the view properties, so the layout is already inflated before any of
     * them is looked up.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.section_grid_tile, this)
    }

    private val titleTextView: TextView by bindView(IdRes.section_grid_tile_title)
    val imageView: FLMediaView by bindView(IdRes.section_grid_tile_image)
    private val subtitleTextView: TextView by bindView(IdRes.section_grid_tile_subtitle)
    private val gradientOverlayView: View by bindView(IdRes.section_grid_tile_gradient_overlay)
    private val iconView: ImageView by bindView(IdRes.section_grid_tile_icon)
    private val spinnerView: ProgressBar by bindView(IdRes.section_grid_tile_spinner)
    private val typeIconView: ImageView by bindView(IdRes.section_grid_tile_type_icon)

    /**
     * A ViewStub can be inflated only once, so the holder created from it is cached in
     * hoverViewHolder and reused on later hovers.
     */
    private val hoverViewsStub: ViewStub by bindView(IdRes.section_grid_tile_hover_views_stub)
    private var hoverViewHolder: SectionTileView.HoverViewHolder? = null

    /**
     * Only the section present at attach time gets an event subscription. A section assigned while
     * already attached is bound by its setter but does not follow later Cached/End/Failed events.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The local copy lets the closure below keep using this section even if the property is
        // reassigned later.
        val section = section
        if (section != null) {
            ViewUtils.observeOnMain(section.itemEventBus.events())
                .doOnNext { event ->
                    when (event) {
                        is Section.ItemsEvent.Cached -> {
                            // Cached shows the spinner only. End or Failed hides it and rebinds,
                            // so titles and images reflect the finished load.
                            showSpinner(true)
                        }
                        is Section.ItemsEvent.End, is Section.ItemsEvent.Failed -> {
                            showSpinner(false)
                            bindSection(section)
                        }
                        else -> Unit
                    }
                }
                .bindTo(this)
                .subscribe(ObserverAdapter())

            // Runs after subscribing and overrides the spinner state the setter chose from
            // isInProgress.
            showSpinner(false)
            bindSection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Snaps the overlay to hidden so a reattached tile does not show stale titles or a
        // half-finished fade.
        hoverViewHolder?.hideInstantly()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            // A visible subtitle (sign-in text or a title-only cover) blocks the overlay.
            if (section != null && subtitleTextView.visibility != View.VISIBLE) {
                // Re-read with an early return because `section` is a mutable property and cannot
                // be smart-cast.
                val section = section ?: return
                val holder =
                    hoverViewHolder ?: HoverViewHolder(hoverViewsStub.inflate()).also {
                        hoverViewHolder = it
                    }

                // The title limit equals the number of title views in the holder (three), so the
                // stream stops after that many non-blank titles.
                val maxTitleCount = holder.titleViews().size
                section.getCachedItems()
                    .flatMap(StreamFilter())
                    .map { getFirstItemTitle(it) }
                    .filter { it.isNotBlank() }
                    .take(maxTitleCount.toLong())
                    .toList()
                    .doOnSuccess { showHoverTitles(holder, section, it) }
                    .subscribe(SingleObserverAdapter())
            }
        } else {
            // Only animates alpha to 0; visibility stays VISIBLE until hideInstantly runs.
            hoverViewHolder?.fadeOut()
        }
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Setting isHovered is what triggers onHoverChanged. Enter and exit are consumed here,
            // and every other action goes to the superclass.
            MotionEvent.ACTION_HOVER_ENTER -> isHovered = true
            MotionEvent.ACTION_HOVER_EXIT -> isHovered = false
            else -> return super.onHoverEvent(event)
        }
        return true
    }

    /**
     * Keeps a square aspect ratio.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is replaced with the width's size in EXACTLY mode. For example, a width
        // spec of 300px AT_MOST yields a height of exactly 300px.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY)
        )
    }

    /**
     * Runs after an asynchronous load, so it re-checks state. If a subtitle has appeared, the
     * overlay is hidden. If hover has ended or the section changed, nothing is shown.
     */
    private fun showHoverTitles(holder: SectionTileView.HoverViewHolder, section: Section, itemTitles: List<String>) {
        if (subtitleTextView.visibility == View.VISIBLE) {
            holder.hideInstantly()
        } else if (this.isHovered && section == this.section) {
            val tocItem = section.tocItem
            val tocItemImage = tocItem?.availableImage
            val mainColor = tocItemImage?.dominantColors?.getOrNull(0)
            val bgColor =
                if (tocItem != null && tocItemImage != null && mainColor != null) {
                    // The color's red, green and blue bytes are each capped at 128, with alpha
                    // 150. For example, 0xFFE0A040 becomes argb(150, 128, 128, 64).
                    Color.argb(
                        150,
                        (mainColor shr 16 and 255).coerceAtMost(128),
                        (mainColor shr 8 and 255).coerceAtMost(128),
                        (mainColor and 255).coerceAtMost(128)
                    )
                } else {
                    ViewUtils.getColorCompat(context, ColorRes.hover_background)
                }
            holder.showTitles(itemTitles, bgColor)
        }
    }

    /**
     * A group uses its first child, or itself when it has no children. A null title becomes "",
     * which the hover stream then drops as blank.
     */
    private fun getFirstItemTitle(item: FeedItem): String {
        val firstItem =
            if (item.isGroup) item.items?.getOrNull(0) ?: item else item
        return FeedItemTextBuilder.getTitle(firstItem) ?: ""
    }

    /**
     * Hiding the spinner does not bring back the type icon; bindSection sets that icon's
     * visibility.
     */
    private fun showSpinner(visible: Boolean) {
        spinnerView.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            typeIconView.visibility = View.GONE
        }
    }

    private fun bindSection(section: Section) {
        // Cleared first so a reused tile never keeps the previous section's image while the new
        // one loads.
        imageView.clear()

        val sectionId = section.remoteId
        val displayTitle = section.displayTitle
        titleTextView.text = if (section.isTopicFeed) displayTitle?.toTopicTitle() else displayTitle

        if (CoverUtils.hasBadge(section)) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(ViewUtils.getDrawable(context, DrawableResourceIds.ic_section_badge))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        // The video flag wins over topic feeds. Each branch sets the tint explicitly because the
        // view may keep a tint from an earlier binding. Any other section hides the icon.
        val iconId = when {
            section.meta.videoIcon -> {
                typeIconView.imageTintList = null
                DrawableResourceIds.ic_video
            }
            section.isTopicFeed -> {
                val color = ViewUtils.getColorCompat(typeIconView.context, ColorRes.topic_icon_tint)
                typeIconView.imageTintList = ColorStateList.valueOf(color)
                DrawableResourceIds.ic_topic
            }
            else -> null
        }
        if (iconId != null) {
            typeIconView.setImageResource(iconId)
        }
        typeIconView.visibility = if (iconId != null) View.VISIBLE else View.GONE

        // A service section the user is not logged into becomes a sign-in panel: a visible
        // overlay, a configured or default background color, and sign-in text in the subtitle.
        if (FlipboardManager.instance.isServiceSection(sectionId)
            && !FlipboardManager.instance.user.isLoggedInToService(sectionId)
        ) {
            gradientOverlayView.visibility = View.VISIBLE

            val configService = (FlipboardManager.instance.getConfigService(section.service))

            // Background
            val color =
                if (configService.tocServiceTileColor != null) {
                    // The configured value is expected without the leading '#'. For example,
                    // "3366CC" is parsed as "#3366CC".
                    Color.parseColor("#" + configService.tocServiceTileColor!!)
                } else {
                    ViewUtils.getColorCompat(context, ColorRes.service_tile_background)
                }
            setBackgroundColor(color)

            // Configure "Sign in" text
            subtitleTextView.setText(
                configService.tocSignInText() ?: context.getString(StringRes.sign_in)
            )
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // Resets the background and subtitle a previous sign-in binding may have set on this
            // reused view.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            val placeholder: Drawable = ViewUtils.getDrawable(context, placeholderResId)
            val tocItem = section.tocItem
            val tocItemImage = tocItem?.availableImage
            // The placeholder appears at once. The overlay becomes visible only when a load below
            // emits, via doOnNext.
            imageView.getOrCreateImageView().setImageDrawable(placeholder)

            val briefingUrl = section.meta.briefingSectionImageUrl
            // Image choice in order: the briefing image if the user enables briefing images and a
            // URL exists, then the TOC item's image. With neither, the TOC item's title becomes
            // the subtitle.
            if (FlipboardManager.instance.user.useBriefingImages() && briefingUrl != null) {
                ImageManager.with(context)
                    .loadUrl(briefingUrl)
                    .placeholder(placeholderResId)
                    .into(imageView)
                    .bindTo(this)
                    .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                    .subscribe(ObserverAdapter())
            } else if (tocItem != null) {
                if (tocItemImage != null) {
                    ImageManager.with(context)
                        .load(tocItemImage)
                        .placeholder(placeholderResId)
                        .into(imageView)
                        .bindTo(this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(ObserverAdapter())
                } else {
                    // Showing this subtitle also blocks the hover overlay (see onHoverChanged).
                    subtitleTextView.text = FeedItemTextBuilder.getTitle(tocItem)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Wraps the inflated overlay and its three title views. showTitles fills the titles and fades
     * in, fadeOut fades to transparent, and hideInstantly hides with no animation.
     */
    private class HoverViewHolder(private val hoverView: View) {
        private val hoverTitleViews = arrayOf(
                hoverView.findViewById<FLStaticTextView>(IdRes.section_grid_tile_hover_title_1),
                hoverView.findViewById<FLStaticTextView>(IdRes.section_grid_tile_hover_title_2),
                hoverView.findViewById<FLStaticTextView>(IdRes.section_grid_tile_hover_title_3))

        fun fadeOut() {
            hoverView.animate().alpha(0f).setDuration(200L).withLayer().start()
        }

        fun titleViews(): Array<FLStaticTextView> = hoverTitleViews

        fun showTitles(itemTitles: List<String>, bgColor: Int) {
            val count = itemTitles.size

            // Extra views are hidden. For example, two titles show views 1 and 2 and hide view 3.
            // An empty list hides all three but still shows the colored overlay.
            hoverTitleViews.forEachIndexed { index, titleView ->
                if (index < count) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = itemTitles[index]
                } else {
                    titleView.visibility = View.GONE
                }
            }

            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(bgColor)
            hoverView.animate().alpha(1f).setDuration(200L).withLayer().start()
        }

        fun hideInstantly() {
            hoverView.visibility = View.GONE
            // Zero alpha makes the next showTitles fade in from fully transparent.
            hoverView.alpha = 0f
        }
    }
}
