/*
 * Builds analytics events as mutable objects that are reused from a shared pool. create takes a
 * pooled instance, or allocates one when the pool is empty, sets its action and category, and
 * stamps a fresh Properties envelope from the device and the UsageManager. The set operator fills
 * the event_data map keyed by enum name, and submit hands the event to UsageManager. recycle
 * clears events and returns them to the pool, which holds at most 50. An event passed to recycle
 * must no longer be used, since create may hand the same instance out again with new values.
 */
package flipboard.toolbox.usage

import android.os.Build
import java.util.Locale

/**
 * One usage event: an action in a category, with its event data, sent in batches by [UsageManager].
 */
class UsageEvent {
    /**
     * Null only after clear; create always sets it before handing the event out.
     */
    @JvmField
    var event_action: EventAction? = null

    @JvmField
    var event_category: EventCategory? = null

    /**
     * Created lazily by set on the first non-null value, so an event given no data keeps it null;
     * keys are CommonEventData names.
     */
    @JvmField
    var event_data: MutableMap<String, Any>? = null

    /**
     * create replaces it with a new Properties each time, so a pooled event never carries an
     * earlier envelope.
     */
    @JvmField
    var properties: Properties? = null

    /**
     * The envelope of an event: when, where and by whom it was recorded.
     */
    class Properties {
        /**
         * Epoch milliseconds at the moment create ran.
         */
        var time: Long = 0
        /**
         * Copied from the manager in minutes; it stays 0 when there is no UsageManager instance.
         */
        var utc_offset: Int = 0
        var prod_type: ProductType? = null
        var app_version: String? = null
        /**
         * Never changed by createProperties, so every event reports "android".
         */
        var os: String = "android"
        var os_version: String? = null
        var device_model: String? = null
        var lang: String? = null
        var locale: String? = null
        var udid: String? = null
        /**
         * Stays 0 when there is no UsageManager instance.
         */
        var userid: Long = 0
        var session_id: String? = null
        var network: String? = null
        var carrier: String? = null
        var dark_mode: Boolean = false
        var referring_campaign: String? = null
        var experiments: String? = null
        var variant: String? = null
        var app_mode: String? = null
        var content_guide_edition: String? = null
        var from_briefing: Boolean? = null
        var activated_version: String? = null
    }

    /**
     * Sets [value] for [key] in the event data; a null value removes the key.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        // A null value removes the key instead of storing null; on an event that has no map yet,
        // nothing is created.
        if (value == null) {
            event_data?.remove(key.name)
        } else {
            (event_data ?: mutableMapOf<String, Any>().also { event_data = it })[key.name] = value
        }
        // Returning the event lets Java callers chain several set calls on one event.
        return this
    }

    /**
     * Hands the event to the usage manager for upload, and to Firebase too when [alsoSendToFirebase].
     */
    @JvmOverloads
    fun submit(alsoSendToFirebase: Boolean = false) {
        // When UsageManager.instance is null the event is silently dropped and is not returned to
        // the pool.
        UsageManager.instance?.submit(this, alsoSendToFirebase)
    }

    /**
     * Reached only through recycle; it resets every field so a pooled event starts empty.
     */
    private fun clear() {
        event_action = null
        event_category = null
        event_data = null
        properties = null
    }

    enum class EventAction {
        accept_contributor_invite, add_to_cart, associate_board, click, comment, crash_report, create, create_invite_link,
        display_item, edit, edit_home, enter, enter_bar, exit, flip, install_attribution, interact, like, navigate,
        pagebox_display, playback, receive, reload, report, save_image, share, show_less, social_card_view, subscribe,
        swipe, tap_action, tap_adds, tap_fast_section_switcher, tap_followers, tap_item_overflow, tap_likes, tap_report,
        tap_show_less, tap_view_on_web, unlike, unsubscribe, viewed,
        tap_magazines, tap_storyboards
    }

    enum class EventCategory {
        alert, app, branch_firstlaunch, firstlaunch, general, item, magazine, personalize_for_you, profile, push_message,
        search, section, user_comm
    }

    /**
     * set stores each value under the constant's name, so nav_from becomes the map key "nav_from".
     */
    enum class CommonEventData {
        accept, display_style, filter, item_id, item_partner_id, item_type, item_why, magazine_category, magazine_id,
        magazine_name, magazine_settings, magazine_type, method, nav_from, num_items, number_items, page_num, partner_id,
        promoted, refer_url, search_term, section_id, source, success, tap_count, target_id, time_spent,
        top_result_offered, top_result_selected, type, url, view_count
    }

    enum class MethodEventData {
        anonymous_user, cover, displayed_favorites_full_alert, existing_user, favorites_full, group_magazine_invite_accept,
        home_carousel, magazine_view, mute_profile, new_user, overflow_menu, personalize, unknown
    }

    enum class EventDataType {
        add_to_home, adjust_deep_link, branch_deep_link, category_selector, change_cover, clear_view_history,
        clear_view_history_confirmed, connect, create_account, delete, dialog, direct_response,
        dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert, dynamic_home_feed_hide_forever_confirm,
        dynamic_home_feed_sheet, dynamic_home_feed_unhide, edit, edit_privacy, edit_sources, edit_title_description,
        following, gps_prompt_soft, gps_reprompt, group_magazine_invite_accept, local_category_selector, more_to_follow,
        notification_settings, personalize, pin_widget_to_home, private_mag, public_mag, reader_mode, report_ad,
        reset_data_and_settings, settings, tooltip
    }

    enum class EventDataMethod { with_caption, without_caption }

    enum class ItemType { history_profile_tab_tooltip, history_tooltip, like_feedback_snackbar }

    enum class Filter { search_history }

    enum class ProductType { android, briefing_plus }

    enum class DisplayStyle { snackbar }

    enum class TargetId { accept, email, pull_down }

    enum class PrerollReason { ad_load_error }

    companion object {
        /**
         * Events recycled once the pool holds this many are not kept and are left to the garbage
         * collector.
         */
        private const val MAX_POOL_SIZE = 50
        /**
         * Shared by all threads; every read and write of it is synchronized on the deque itself.
         */
        private val pool = ArrayDeque<UsageEvent>()

        /**
         * Creates an event for [action] in [category], stamped with the usage manager's current properties.
         */
        @JvmStatic
        @JvmOverloads
        fun create(action: EventAction, category: EventCategory, navFrom: String? = null): UsageEvent {
            // Takes the most recently recycled event (last in, first out), and a new one only when
            // the pool is empty. The lock is released before the fields are set, so the caller
            // alone owns the event.
            val event = synchronized(pool) { pool.removeLastOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            event.properties = createProperties(UsageManager.instance)
            // Since clear nulled event_data, a reused event carries no data from its earlier use,
            // and nav_from is added only when given.
            if (navFrom != null) {
                event[CommonEventData.nav_from] = navFrom
            }
            return event
        }

        /**
         * Returns sent (or cached) events to the pool for reuse by [create].
         */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            // Every event is cleared, even the ones not kept: with 48 events pooled and 5
            // recycled, all 5 are cleared, 2 are pooled and 3 are dropped.
            synchronized(pool) {
                for (event in events) {
                    event.clear()
                    if (pool.size < MAX_POOL_SIZE) {
                        pool.addLast(event)
                    }
                }
            }
        }

        /**
         * Device fields are always filled; the manager's fields are filled only when an instance
         * exists, otherwise they keep the defaults of 0, null or false.
         */
        private fun createProperties(manager: UsageManager?): Properties = Properties().apply {
            time = System.currentTimeMillis()
            os_version = Build.VERSION.RELEASE
            device_model = Build.MODEL
            // lang is only the language code, such as "en", while locale is the full form, such as
            // "en_US".
            lang = Locale.getDefault().language
            locale = Locale.getDefault().toString()
            if (manager != null) {
                utc_offset = manager.utcOffsetMinutes
                prod_type = manager.getProductType()
                app_version = manager.getVersion()
                udid = manager.getUdid()
                userid = manager.getUserId()
                session_id = manager.sessionId
                network = manager.getNetwork()
                carrier = manager.getNetworkOperatorName()
                dark_mode = manager.isInDarkTheme()
                referring_campaign = manager.getReferringCampaign()
                experiments = manager.getRunningExperiments()
                variant = manager.getVariant()
                app_mode = manager.getAppMode()
                content_guide_edition = manager.getContentGuideEdition()
                from_briefing = manager.getFromBriefing()
                activated_version = manager.getActivatedVersion()
            }
        }
    }
}
