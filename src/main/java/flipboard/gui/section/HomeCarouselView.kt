/*
 * Carousel tile for a home section that shows an optional cover image and a chameleon button whose
 * look and click behaviour depend on the section type. Both child views start hidden after
 * inflation and only bind makes them visible, so a tile shows nothing until it is bound. bind also
 * computes the flags that onActiveChanged reads to decide whether to show the personalize tip,
 * while clicks are routed by handleClick in the companion.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.ui.UserCommsManager
import app.ui.activityFromView
import events.EditionChangedEvent
import feed.FeedItemListener
import flipboard.gui.FLChameleonImageView
import flipboard.gui.PopupMenuHelper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SectionEditor
import flipboard.io.SectionRequests
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class HomeCarouselView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs),
        FeedItemListener {
    private val imageView: ImageView
    private val chameleonView: FLChameleonImageView
    /**
     * Set by bind and false on an unbound tile, so no tip appears before binding.
     */
    private var isActionable = false
    private var showChameleon = false

    init {
        View.inflate(context, LayoutRes.homeCarouselItem, this)

        imageView = findViewById<View>(IdRes.carouselImage) as ImageView
        imageView.visibility = View.GONE

        chameleonView = findViewById<View>(IdRes.carouselChameleonButton) as FLChameleonImageView
        chameleonView.visibility = View.GONE
    }

    fun bind(section: Section, useLargeImage: Boolean) {
        chameleonView.setOnClickListener { v -> handleClick(section, this, v) }

        // The button appears only for personalizable, dynamic-feed or followed sections; otherwise
        // it stays hidden even when the section is actionable.
        showChameleon = section.isPersonalizable || section.meta.dynamicFeed ||
                section.isFollowing
        // Boards count only when they have a root topic, so a board without one gets the default
        // icon.
        isActionable = section.isCoverStories
                || section.isTopicFeed
                || (section.isBoard && !section.isBoardWithoutRootTopic)
        with(chameleonView) {
            if (isActionable) {
                setImageResource(DrawableResourceIds.actionableIcon)
                setBackgroundResource(DrawableResourceIds.actionableBackground)
            } else {
                setImageResource(DrawableResourceIds.defaultIcon)
            }
        }

        // The large image shows only when useLargeImage is set and the section is cover stories.
        imageView.visibility = if (useLargeImage && section.isCoverStories) View.VISIBLE else View.GONE
        chameleonView.visibility = if (showChameleon) View.VISIBLE else View.GONE
    }

    /**
     * Returns the incoming state unchanged; the tip is shown only when an actionable tile becomes
     * active.
     */
    override fun onActiveChanged(isActive: Boolean): Boolean {
        if (isActive) {
            if (isActionable) {
                UserCommsManager.showPersonalizeTip(activityFromView(this), chameleonView)
            }
        }
        return isActive
    }

    companion object {
        /**
         * Branches are tested in order and the first match wins. A magazine with no match among
         * the user's magazines returns without a menu, and a section that matches no branch
         * ignores the click.
         */
        private fun handleClick(section: Section, carousel: HomeCarouselView, v: View) {
            if (section.meta.dynamicFeed) {
                val pm = PopupMenuHelper(carousel.context, v).apply {
                    addItemWithId(StringRes.REFRESH) {
                        // Refresh refetches the section feed, with an EditionChangedEvent as its
                        // subscriber.
                        SectionRequests.fetchFeed(section).subscribe(EditionChangedEvent())
                    }
                }
                pm.show()
            } else if (section.isMagazine) {
                MagazineActions.showSectionMenu(activityFromView(carousel), section,
                        FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget) ?: return,
                        UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            } else if (section.isBoardWithoutRootTopic) {
                SectionEditor.showSectionOptions(activityFromView(carousel), section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isCoverStories || section.isTopicFeed || section.isBoard) {
                BoardCustomizePresenter.show(activityFromView(carousel), section, UsageEvent.MethodEventData.cover, "home_carousel")
            }
        }
    }
}
