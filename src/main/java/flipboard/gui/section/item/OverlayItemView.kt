/*
 * Renders one feed item page as a full-size image, for single-page image items, with image and
 * text overlays positioned on top from the item's overlay customizations. setIndex and
 * setContentBounds must be called before bind, because bind and the overlay layout read pageIndex,
 * contentTop and contentHeight. Only overlays whose target page equals pageIndex are added. Image
 * overlays are kept in overlayViews so setCarouselPageActive can mark them active or inactive.
 * Overlay clicks either go through ad tracking or open the URL.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import util.DisplayUtils
import util.ViewUtils
import util.markActive
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPageAware
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import kh.ImageSizeChecker
import app.ui.ImageManager
import app.ui.activityFromView
import app.resources.ColorRes

class OverlayItemView(context: Context) : FrameLayout(context), AdItemHost, CarouselPageAware {

    private lateinit var section: Section

    /**
     * Stays -1 until setIndex is called, so before that every overlay targeting page 0 or higher
     * is skipped.
     */
    var pageIndex = -1
    private var contentTop = 0
    /**
     * These defaults cover the whole screen until setContentBounds supplies the real area.
     */
    private var contentHeight = DisplayUtils.screenHeight()

    /**
     * Extra inset in dp, added to every overlay margin before conversion to pixels.
     */
    private val margin = 12
    private val imageScale = 0.9

    private lateinit var feedItem: FeedItem

    override fun getItem() = feedItem
    override fun getView() = this

    override fun setClickListener(id: Int, onClickListener: OnClickListener) {
    }

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    fun setIndex(index: Int) {
        pageIndex = index
    }

    fun setContentBounds(top: Int, height: Int) {
        contentTop = top
        contentHeight = height
    }

    override fun canScroll(direction: Int): Boolean {
        return false
    }

    fun isRecyclable(): Boolean {
        return false
    }

    private var overlayViews = emptyList<FLMediaView>()

    override fun setCarouselPageActive(isActive: Boolean) {
        // Only image overlays are in this list, so text overlays are not affected.
        overlayViews.forEach { it.markActive(isActive) }
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // Multi-page items and non-image items get no background image, only overlays.
        if (item.isImage && !item.isMultiPage()) {
            val imageWidth = item.image?.original_width
            val imageHeight = item.image?.original_height
            val availableHeight = contentHeight + contentTop
            val screenWidth = DisplayUtils.screenWidth()

            val imageView = FLMediaView(context)
            val imageRequest = ImageManager.create(context)
                    .load(item.image)

            if (imageWidth != null && imageHeight != null) {
                val isTolerableRatio =
                    if (imageWidth.toFloat() * 1.0f / imageHeight > (screenWidth.toFloat() * 1.0f) / availableHeight) {
                        availableHeight.toFloat() / imageHeight.toFloat()
                    } else {
                        screenWidth.toFloat() / imageWidth.toFloat()
                    }
                val userWouldBeHappy = ImageSizeChecker.fits(imageWidth, imageHeight, screenWidth, availableHeight, isTolerableRatio, DisplayUtils.dpToPx(25f, activityFromView()))
                // When the check fails, the image is center-cropped and the background becomes the
                // first dominant color blended with the overlay background color, or black if
                // there are no dominant colors.
                if (!userWouldBeHappy) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageRequest.centerCrop()
                    val dominantColors = item.image?.dominantColors ?: intArrayOf()
                    val overriddenColor = if (dominantColors.isNotEmpty()) DisplayUtils.blendColors(ViewUtils.getColor(context, ColorRes.overlay_background_color), dominantColors[0]) else Color.BLACK
                    background = ColorDrawable(overriddenColor)
                }
                // If either original dimension is missing, no image request is made, yet the empty
                // view is still added.
                imageRequest.into(imageView)
            }
            addView(
                imageView,
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        // Reset before the overlays are collected, so active-state changes reach only this bind's
        // image overlays.
        overlayViews = listOf()
        setOverlays(item.getOverlayCustomizations() ?: listOf())
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        overlays.forEach { overlay ->
            if (overlay.targetMultipageIndex != pageIndex) return@forEach
            val image = overlay.image
            val text = overlay.text

            var view: View? = null

            // An overlay with an image is drawn as an image even if it also has text; one with
            // neither adds no view.
            if (image != null) {
                view = FLMediaView(context)
                // noCrop images are shown whole inside their bounds; others are center-cropped by
                // the request.
                if (image.noCrop()) {
                    view.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    ImageManager.create(context)
                        .load(image)
                        .into(view)
                } else {
                    view.scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageManager.create(context)
                        .load(image)
                        .centerCrop()
                        .into(view)
                }
                overlayViews = overlayViews + view
            } else if (text != null) {
                view = FLStaticTextView(context)
                view.setText(text)
                val weight = overlay.fontWeight
                val style = overlay.fontType
                // A custom typeface is applied only when both weight and type are present.
                if (weight != null && style != null) {
                    view.setTypeface(FlipboardManager.instance.getTypeface(weight, style))
                }
                view.setLineSpacingMultiplier(overlay.lineHeightMultiple)
                view.setTextColor(ViewUtils.getColor(context, ColorRes.overlay_text_color))
                // Size is in dp, scaled by imageScale and truncated, so 20 becomes 18 and 15
                // becomes 13.
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * imageScale).toInt())
            }

            if (view != null) {
                overlay.clickOutURL?.let { url ->
                    view.setOnClickListener { v ->
                        onOverlayClick(this, url, v)
                    }
                }
                val layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)

                // Unknown or missing alignment strings map to 0, which adds no gravity on that
                // axis.
                val verticalGravity = when (overlay.verticalAlignment) {
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER_VERTICAL
                    "bottom" -> Gravity.BOTTOM
                    else -> 0
                }
                var horizontalGravity = when (overlay.horizontalAlignment) {
                    "left" -> Gravity.LEFT
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.RIGHT
                    else -> 0
                }
                layoutParams.gravity = horizontalGravity or verticalGravity
                var leftInset = overlay.leftInset
                var rightInset = overlay.rightInset

                // Centered image overlays drop their insets. Centered text uses the larger inset
                // on both sides, so left 10 and right 30 both become 30.
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    if (image != null) {
                        leftInset = 0f
                        rightInset = 0f
                    } else if (rightInset > leftInset) {
                        leftInset = rightInset
                    } else {
                        rightInset = leftInset
                    }
                }
                val availableHeight = contentHeight - contentTop
                // Vertical insets scale by the content area's share of the screen. For example,
                // contentHeight 1800, contentTop 200 and screen height 2000 give availableHeight
                // 1600 and scaleFactor 0.8, so a topInset of 100 becomes 80 + 12 before
                // fitToHeight.
                val scaleFactor = availableHeight.toFloat() / DisplayUtils.screenHeight()
                layoutParams.leftMargin = DisplayUtils.dpToPx(leftInset + margin)
                layoutParams.rightMargin = DisplayUtils.dpToPx(rightInset + margin)
                var top = DisplayUtils.fitToHeight(overlay.topInset * scaleFactor + margin, availableHeight)
                // A top-aligned overlay whose margin falls above the content area is shifted down
                // by contentTop.
                if (verticalGravity == Gravity.TOP && top < contentTop) top += contentTop
                layoutParams.topMargin = top
                layoutParams.bottomMargin = DisplayUtils.fitToHeight(overlay.bottomInset * scaleFactor + margin, availableHeight)
                // An explicit maximum size applies only when both values are positive; otherwise
                // image overlays size from their original dimensions and text overlays keep
                // wrap_content.
                if (overlay.imageMaxWidth > 0f && overlay.imageMaxHeight > 0f) {
                    layoutParams.width = DisplayUtils.dpToPx(overlay.imageMaxWidth)
                    layoutParams.height = DisplayUtils.fitToHeight(overlay.imageMaxHeight, contentHeight)
                } else if (image != null) {
                    val imageWidth = image.original_width
                    val imageHeight = image.original_height
                    val renderScale = DisplayUtils.scaleFor(imageWidth.toFloat(), imageHeight.toFloat())
                    layoutParams.width = DisplayUtils.dpToPxRoundUp(imageWidth * renderScale)
                    layoutParams.height = DisplayUtils.fitToHeightRoundDown(imageHeight * renderScale, contentHeight)
                }
                addView(view, layoutParams)
            }
        }
    }

    private fun onOverlayClick(view: OverlayItemView, url: String, ignored: View) {
        val item = view.item
        val flintAd = item.flintAd
        // Ad items open the URL through ad tracking and record the click. Other items first offer
        // the URL to the app's URL handler and fall back to an ACTION_VIEW intent if it is not
        // handled.
        if (flintAd != null) {
            AdTracker.openClickUrl(view.activityFromView(), view.section, flintAd, url)
            AdTracker.trackAdClick(view.item.clickValue, view.item.clickTrackingUrls, flintAd, false)
        } else if (!FlipboardUrlHandler.handleUrl(view.context, Uri.parse(url), "advertisement", null)) {
            view.context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        }
    }
}
