/*
 * Records viewed feed items in the history database and keeps three flags in the global
 * preferences: whether history exists, and whether the general and Home edu tooltips were seen.
 * Inserting an item sets the history flag and clearing resets it. Both tooltip checks need that
 * flag. Tooltips show as a local ReaderPopup when the user comms API is disabled, and through
 * UserCommsManager otherwise. The helper also builds the history section and picks display titles.
 */
package app.viewhistory

import android.content.Context
import android.view.View

import app.resources.StringRes
import app.ui.UserCommsManager
import app.ui.activityFromView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import flipboard.gui.ReaderPopup
import flipboard.gui.section.SectionLinkRouter
import flipboard.history.ViewHistoryDatabase
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AppConfig
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import util.ViewUtils

object ViewHistoryHelper {
    /**
     * Used both to create the section and to look it up again in getViewHistorySection.
     */
    private const val VIEW_HISTORY_SECTION_ID = "flipboard/synthetic/view_history"
    /**
     * These are global preference keys: HISTORY_EXISTS is set on insert and reset on clear, and
     * the other two record which tooltip was seen.
     */
    private const val HISTORY_EXISTS = "view_history_has_items"
    private const val EDU_SHOWN = "view_history_edu_seen"
    private const val HOME_EDU_SHOWN = "view_history_home_edu_seen"

    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // Launched in GlobalScope, so the insert runs asynchronously and isn't tied to any
        // screen's lifecycle; this method returns before the insert finishes.
        GlobalScope.launch {
            // When no entry can be built from the item, nothing is inserted and the history flag
            // is left unchanged.
            ViewHistoryEntry.fromFeedItem(item)
                ?.also {
                    val db = ViewHistoryDatabase.getInstance().getHistoryDao()
                    db.insert(it)

                    // store a global flag for when we need to show edu
                    AppPreferences.getGlobalPrefs().edit().putBoolean(HISTORY_EXISTS, true).apply()
                }
        }
    }

    /**
     * Does nothing unless history exists and the general tooltip hasn't been seen.
     */
    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu()) {
            if (AppConfig.current().disableUserCommsApi) {
                showTooltip(anchorView, StringRes.view_history_tooltip_text, UsageEvent.ItemType.history_tooltip)
                // Marked seen as soon as the popup is queued, while showTooltip's dismiss handler
                // separately marks the Home tooltip seen.
                markEduSeen()
            } else {
                // On this path the seen flag is set only in onComplete, while the callback removes
                // both seen flags, making both tooltips eligible again.
                UserCommsManager.showUserCommById(
                    anchorView.activityFromView(),
                    "history_tooltip",
                    anchorView,
                    callback = { _, _ ->
                        with(AppPreferences.getGlobalPrefs().edit()) {
                            remove(EDU_SHOWN)
                            remove(HOME_EDU_SHOWN)
                            apply()
                        }
                    },
                    onComplete = { markEduSeen() }
                )
            }
        }
    }

    /**
     * Shows the Home tooltip if it should be shown; returns whether it was shown.
     */
    fun showHomeEduTooltip(anchorView: View): Boolean {
        // Returns true whenever the checks pass, even on the user comms path where display is left
        // to UserCommsManager.
        if (shouldShowHomeEdu()) {
            if (AppConfig.current().disableUserCommsApi) {
                // Here HOME_EDU_SHOWN is set only when the popup is dismissed.
                showTooltip(anchorView, StringRes.view_history_home_tooltip_text, UsageEvent.ItemType.history_profile_tab_tooltip)
            } else {
                UserCommsManager.showUserCommById(
                    anchorView.activityFromView(),
                    "history_profile_tab_tooltip",
                    anchorView,
                    callback = { _, _ ->
                        with(AppPreferences.getGlobalPrefs().edit()) {
                            remove(EDU_SHOWN)
                            remove(HOME_EDU_SHOWN)
                            apply()
                        }
                    },
                    onComplete = { markHomeEduSeen() }
                )
            }
            return true
        }
        return false
    }

    fun tryShowViewHistoryEduOnHome(anchorView: View): Boolean = showHomeEduTooltip(anchorView)

    private fun showTooltip(anchorView: View, @androidx.annotation.StringRes tooltipText: Int, itemType: UsageEvent.ItemType) {
        // Captured by the dismiss handler; it stays null until the popup has been shown, and
        // time_spent is reported only when it is set.
        var tooltipShownAtTime: Long? = null
        val context = anchorView.context
        // post defers the whole block to the view's message queue, so the popup and the enter
        // event happen after this method returns.
        anchorView.post {
            ReaderPopup(
                context = context,
                anchorView = anchorView,
                orientation = ReaderPopup.Orientation.VERTICAL,
                autoDismiss = true,
                backgroundColor = ViewUtils.getColorCompat(context, android.R.color.transparent),
                title = tooltipText,
                userComms = true,
                onDismiss = {
                    markHomeEduSeen()
                    with(UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)) {
                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
                        set(UsageEvent.CommonEventData.item_type, itemType)
                        // Time on screen is dismiss time minus show time; for example, shown at
                        // 10,000 ms and dismissed at 13,500 ms gives 3,500.
                        tooltipShownAtTime?.also {
                            set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - it)
                        }
                        submit(false)
                    }
                }
            ).apply {
                setOutsideTouchable(true)
                setDismissOnTap(true)
                show()
            }
            // Set after show(); if onDismiss ran before this line, the exit event would carry no
            // time_spent.
            tooltipShownAtTime = System.currentTimeMillis()
            with(UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)) {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
                set(UsageEvent.CommonEventData.item_type, itemType)
                submit(false)
            }
        }
    }

    /**
     * Both flags default to false, so with no stored values this returns false.
     */
    private fun shouldShowEdu() =
            /* don't keep showing if we've already shown */
        !AppPreferences.getGlobalPrefs().getBoolean(EDU_SHOWN, false) &&
            /* only show edu hint if history exists */
            AppPreferences.getGlobalPrefs().getBoolean(HISTORY_EXISTS, false)

    /**
     * Also checks the same conditions as [shouldShowEdu], so you can't have one without the other.
     */
    private fun shouldShowHomeEdu(): Boolean = shouldShowEdu() && !AppPreferences.getGlobalPrefs()
        .getBoolean(HOME_EDU_SHOWN, false)

    private fun markEduSeen() = AppPreferences.getGlobalPrefs().edit().putBoolean(EDU_SHOWN, true).apply()

    private fun markHomeEduSeen() = AppPreferences.getGlobalPrefs().edit().putBoolean(HOME_EDU_SHOWN, true).apply()

    /**
     * Logs the tap before the dialog appears. Cancel just closes the dialog; only the positive
     * button clears history and invokes the callback.
     */
    fun confirmClearHistory(context: Context, historyDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        // track usage on confirmation page load
        with(UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)) {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
            set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
            submit()
        }
        // show confirmation dialog on top of current activity
        MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.clear_view_history_title)
            .setMessage(StringRes.clear_view_history_message)
            .setNegativeButton(StringRes.cancel_button, null)
            .setPositiveButton(StringRes.clear_history_button) { _, _ ->
                clearHistory(onClearCallback, historyDatabase)
            }
            .show()
    }

    /**
     * The callback runs first on the caller's thread, so the UI can react before the database is
     * emptied in the background.
     */
    private fun clearHistory(onClearCallback: () -> Unit, historyDatabase: ViewHistoryDatabase) {
        onClearCallback()
        FlipboardManager.instance.runOnBackgroundThread {
            // Empties every table of the given database, then resets HISTORY_EXISTS so edu checks
            // fail until a new item is inserted.
            historyDatabase.clearAllTables()
            AppPreferences.getGlobalPrefs().edit().putBoolean(HISTORY_EXISTS, false).apply()
        }

        // The confirmed event is sent immediately, without waiting for the background clear to
        // finish.
        with(UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)) {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history_confirmed)
            set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
            submit()
        }
    }

    /**
     * The return value of createSection is ignored; the section is then fetched from the user by
     * id, and the !! throws if it isn't found.
     */
    fun getViewHistorySection(context: Context): Section {
        SectionLinkRouter.createSection(
            VIEW_HISTORY_SECTION_ID, null,
            context.getString(StringRes.view_history_section_title), null
        )
        return FlipboardManager.instance.user.getSectionById(VIEW_HISTORY_SECTION_ID)!!
    }

    /**
     * Only posts, section links and videos yield a title here; any other item type gives null.
     */
    fun getItemTitle(validItem: ValidItem<FeedItem>): String? {
        return when (validItem) {
            is PostItem -> validItem.title
            is SectionLinkItem -> validItem.title
            is VideoItem -> validItem.title
            else -> null
        }
    }

    /**
     * Prefers the author's section-link title when the item implements AuthorInterface; if the
     * link or its title is null, falls back to sourceDomain.
     */
    fun getAuthorOrSourceTitle(validItem: ValidItem<FeedItem>): String? {
        return (validItem as? AuthorInterface)?.authorSectionLink?.title ?: validItem.sourceDomain
    }
}
