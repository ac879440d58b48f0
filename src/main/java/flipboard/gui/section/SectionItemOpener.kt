/*
 * Opens a tapped feed item. Section link items go to SectionLinkRouter, which opens their section;
 * every other item starts the detail screen with the item, the section's remote id and the
 * navigation details as extras. open and openSectionItem are shorthands for openItem that leave
 * its other parameters at their defaults.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens an item of a section's feed: a section link item opens its section, any other item opens in the item
 * viewer.
 */
object SectionItemOpener {
    @JvmStatic
    @JvmOverloads
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        itemIndex: Int,
        scrollIndex: Int? = null,
        activity: Activity,
        openInNewTask: Boolean = false,
        itemView: View? = null,
        navFrom: String,
        isSponsoredStoryboard: Boolean = false,
        filter: UsageEvent.Filter? = null,
        showSocialCard: Boolean = false,
        navigationMethodName: String? = null
    ) {
        val feedItem = item.legacyItem
        // Link items stop here and never reach the detail screen.
        if (item is SectionLinkItem<*>) {
            SectionLinkRouter.createFromItem(feedItem).open(activity, navFrom, section, feedItem, filter)
            return
        }
        // The detail activity is named by a class name string, so it is resolved only at run time.
        // A null scrollIndex goes out as -1.
        val intent = Intent().setClassName(activity, "flipboard.activities.DetailActivity")
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_current_item", feedItem.id)
            .putExtra("extra_item_url", feedItem.sourceURL)
            .putExtra("sid", section.getRemoteId())
            .putExtra("extra_item_index", itemIndex)
            .putExtra("extra_scroll_index", scrollIndex ?: -1)
            .putExtra("extra_show_social_card", showSocialCard)
            .putExtra("extra_is_sponsored_storyboard", isSponsoredStoryboard)
            .putExtra("extra_navigation_method", navigationMethodName)
            .putExtra("flipboard_filter", filter)
        // Only with openInNewTask does the detail screen start in a new task.
        if (openInNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Passes view on as itemView; scrollIndex, openInNewTask and the remaining flags keep
     * openItem's defaults.
     */
    fun open(item: ValidItem<FeedItem>, section: Section, itemIndex: Int, activity: Activity, openInOverlay: Boolean = false, view: View? = null, navFrom: String) =
        openItem(item, section, itemIndex, activity = activity, itemView = view, navFrom = navFrom)
}

/** Opens [item] from [section]'s feed, see [SectionItemOpener.openItem]. */
fun openSectionItem(
    item: ValidItem<FeedItem>,
    section: Section,
    itemIndex: Int,
    activity: Activity,
    showSocialCard: Boolean = false,
    navigationMethodName: String? = null,
    navFrom: String
) = SectionItemOpener.openItem(item, section, itemIndex, activity = activity, showSocialCard = showSocialCard,
    navigationMethodName = navigationMethodName, navFrom = navFrom)
