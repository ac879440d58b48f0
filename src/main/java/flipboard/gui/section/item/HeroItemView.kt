/*
 * Shows one feed item as a hero card: a section tile image, the title, an author line with avatar
 * and optional verified badge, and a fixed item-type label. bind fills these from the FeedItem and
 * its sections and wires three click targets: the section actions icon, the publisher row, which
 * opens the item's resolved section link, and the overflow button, which opens the full item menu.
 * setHomeCarouselCover(true) must be called before bind for the section actions icon to appear.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import util.ViewUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.PopupMenuHelper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SectionEditor
import flipboard.gui.section.LessLikeThisOptions
import flipboard.gui.section.SectionLinkRouter
import flipboard.io.SectionRequests
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import app.ui.ImageManager
import ui.SectionLinkResolver
import app.ui.activityFromView
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes

class HeroItemView(context: Context) : ConstraintLayout(context), AdItemHost {

    /**
     * Set only by bind; calling getItem before the first successful bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem() = feedItem
    override fun getView() = this


    /**
     * Passing this as root attaches the layout to this view and returns this view, so the lookups
     * below search its own children; they must stay declared after this property because Kotlin
     * runs property initializers in declaration order.
     */
    private val heroLayout: View = LayoutInflater.from(context).inflate(LayoutRes.hero_item_view, this)

    override fun setClickListener(id: Int, onClickListener: OnClickListener) {
    }

    private val heroImage : FLMediaView = heroLayout.findViewById(IdRes.hero_item_image)
    private val sectionActionsView : ImageView = heroLayout.findViewById(IdRes.hero_item_section_actions)
    private val titleView: TextView = heroLayout.findViewById(IdRes.hero_item_title)

    private val headerDetailContainer: View = heroLayout.findViewById(IdRes.item_header_detail_container)
    private val franchiseTypeView: TextView = headerDetailContainer.findViewById(IdRes.carousel_item_type)

    private val publisherDetailContainer: View = heroLayout.findViewById(IdRes.publisher_detail_container)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(IdRes.item_publisher_avatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(IdRes.item_curator_name)

    private val overflowButton: View = heroLayout.findViewById(IdRes.item_action_bar_overflow)

    override fun canScroll(direction: Int) = false

    fun isRecyclable() = false

    private var homeCarouselCover = false

    fun setHomeCarouselCover(homeCarouselCover: Boolean) {
        this.homeCarouselCover = homeCarouselCover
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item returns early and leaves whatever an earlier bind set.
        if (section == null) return
        if (item == null) return
        feedItem = item
        // The tile image comes from the item's own section; without one the image view is hidden.
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            ImageManager.create(context).load(tileImage)
                .into(heroImage)
        } else {
            heroImage.visibility = View.GONE
        }

        // Section actions act on the parent section when there is one
        val mainSection = parentSection ?: section
        sectionActionsView.apply {
            // The icon is shown only on the home carousel cover, and only for sections that are
            // personalizable, dynamic feeds or followed by the user.
            if (homeCarouselCover && (mainSection.isPersonalizable || mainSection.meta.dynamicFeed || FlipboardManager.instance.user.isFollowing(mainSection))) {
                visibility = View.VISIBLE
                // Cover stories, topic feeds and boards with a root topic get the cover-styled
                // icon and background; other sections get the plain icon.
                if (mainSection.isCoverStories || mainSection.isTopicFeed || (mainSection.isBoard && !mainSection.isBoardWithoutRootTopic)) {
                    setImageResource(DrawableResourceIds.section_actions_cover_icon)
                    setBackgroundResource(DrawableResourceIds.section_actions_cover_background)
                } else {
                    setImageResource(DrawableResourceIds.section_actions_icon)
                }
                setOnClickListener { view -> onSectionActionsClick(mainSection, this, view) }
            } else {
                visibility = View.GONE
            }
        }

        titleView.text = item.title
        val targetLink = SectionLinkResolver.resolve(item)
        // 0 means no end drawable, so unverified items show no badge.
        val endDrawable = (if (item.verifiedType != null) DrawableResourceIds.verified_badge else 0)
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, endDrawable, 0)
        ViewUtils.setTextOrGone(curatorNameView, item.authorDisplayName)
        // Without an author image the avatar is hidden.
        item.authorImage?.let { ImageManager.create(context).circleCrop().load(it).into(publisherAvatar) } ?: run { publisherAvatar.visibility = View.GONE}
        ViewUtils.setTextOrGone(franchiseTypeView, context.getText(StringRes.hero_item_type))

        // The link is resolved once per bind; if it resolves to null the click does nothing.
        publisherDetailContainer.setOnClickListener { view -> onSectionLinkClick(targetLink, this, view) }
        overflowButton.setOnClickListener{view -> onOverflowClick(this, item, section, view)}
    }

    private fun onSectionActionsClick(section: Section, sectionActions: View, view: View) {
        // Branches are tried in this order, so boards without a root topic reach the section
        // editor before the broader board branch; a section matching none of them gets no menu.
        if (section.meta.dynamicFeed) {
            val menuHelper = PopupMenuHelper(sectionActions.context, view)
            menuHelper.addItemWithId(StringRes.dynamic_feed_menu_item) {
                // The only menu entry removes the section from favorites, passing "home_carousel"
                // as the source argument.
                SectionRequests.removeFavorite(section, "home_carousel").subscribe(EditionChangedEvent())
            }
            menuHelper.show()
        } else if (section.isMagazine) {
            val activity = sectionActions.activityFromView()
            // If the user has no magazine for the section's target, the click returns without
            // showing anything.
            val magazine = FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget) ?: return
                MagazineActions.showSectionMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        } else if (section.isBoardWithoutRootTopic) {
            SectionEditor.showSectionOptions(sectionActions.activityFromView(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCoverStories || section.isTopicFeed || section.isBoard) {
            BoardCustomizePresenter.show(sectionActions.activityFromView(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    }

    private fun onSectionLinkClick(link: ValidSectionLink?, owner: HeroItemView, view: View) {
        link?.let {
            val router = SectionLinkRouter.create(link)
            router.open(owner.context, "sectionLink")
        }
    }

    private fun onOverflowClick(owner: HeroItemView, item: FeedItem, section: Section, view: View) {
        // The view's context must be a FlipboardActivity, or the cast throws ClassCastException;
        // owner.view is the hero view itself, since getView returns this.
        LessLikeThisOptions.showOverflowMenuFull(owner.context as FlipboardActivity,
            owner.view, item, section, null, null, 0, true, true, true, false, false,
            null)
    }
}
