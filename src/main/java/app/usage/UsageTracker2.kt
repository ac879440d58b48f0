package app.usage

import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Builds the usage events that describe an action on a section, and on an item in it.
 */
object UsageTracker2 {
    /**
     * An event for [action] in [category] on [section] (and [item] of it), with the service the item came from.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null
    ): UsageEvent {
        val event = UsageEvent.create(action, category)
        event[UsageEvent.CommonEventData.section_id] = section?.remoteId
        if (item != null) {
            event[UsageEvent.CommonEventData.item_id] = item.id
            event[UsageEvent.CommonEventData.item_type] = item.type
            event[UsageEvent.CommonEventData.url] = item.sourceURL
            event[UsageEvent.CommonEventData.item_partner_id] = item.partnerID
        }
        event[UsageEvent.CommonEventData.partner_id] = service
        return event
    }

    @JvmStatic
    fun createItemEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem?,
        service: String?
    ): UsageEvent = create(category, action, section, item, service)

    /**
     * A flip event from the section [sectionId], started from [navFrom].
     */
    @JvmStatic
    fun create(sectionId: String?, navFrom: String): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)

    /** An item screen opened [item] of [section], from [navFrom] ([itemIndex] is its place in the feed, -1 unknown). */
    @JvmStatic
    fun logItemOpened(
        item: FeedItem, section: Section?, navFrom: String?, sourceUrl: String?, method: String?, itemIndex: Int,
        isSponsored: Boolean, filter: UsageEvent.Filter?
    ) {
        create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.refer_url, sourceUrl)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.page_num, itemIndex.takeIf { it >= 0 })
            .set(UsageEvent.CommonEventData.promoted, if (isSponsored) 1 else null)
            .set(UsageEvent.CommonEventData.filter, filter)
            .submit()
    }

    /** An item screen showing [item] closed after [timeSpent] ms, [pagesViewed] of its [pageCount] pages seen. */
    @JvmStatic
    fun logItemClosed(
        item: FeedItem, section: Section?, isSocialCard: Boolean, pagesViewed: Int, pageCount: Int, timeSpent: Long,
        navFrom: String?, method: String?, isPreview: Boolean, itemIndex: Int, isSponsored: Boolean,
        filter: UsageEvent.Filter?
    ) {
        create(UsageEvent.EventCategory.item, UsageEvent.EventAction.exit, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.time_spent, timeSpent)
            .set(UsageEvent.CommonEventData.view_count, pagesViewed)
            .set(UsageEvent.CommonEventData.number_items, pageCount)
            .set(UsageEvent.CommonEventData.page_num, itemIndex.takeIf { it >= 0 })
            .set(UsageEvent.CommonEventData.promoted, if (isSponsored) 1 else null)
            .set(UsageEvent.CommonEventData.filter, filter)
            .submit()
    }

    @JvmStatic
    fun createSectionEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        create(category, action, section)

    /**
     * Records that [ad] (the [adPosition]th of its page of ads) was placed at [adIndex] of the [section] feed,
     * [drift] items away from where it was asked to go.
     */
    @JvmStatic
    fun submitAdPlacement(section: Section, adIndex: Int, adPosition: Int, drift: Int, ad: Ad) {
        UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.item_id, ad.ad_id)
            .set(UsageEvent.CommonEventData.type, ad.ad_type)
            .set(UsageEvent.CommonEventData.item_type, ad.sub_type)
            .set(UsageEvent.CommonEventData.page_num, adIndex)
            .set(UsageEvent.CommonEventData.number_items, adPosition)
            .set(UsageEvent.CommonEventData.num_items, drift)
            .submit()
    }

    /**
     * Records that the app was launched by [intent] (from a widget), opening [sectionId], [itemId] or [url].
     */
    @JvmStatic
    fun trackLaunch(intent: Intent, sectionId: String?, itemId: String?, url: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app, intent.getStringExtra("launch_from"))
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.item_id, itemId)
            .set(UsageEvent.CommonEventData.url, url)
            .submit()
    }
}
