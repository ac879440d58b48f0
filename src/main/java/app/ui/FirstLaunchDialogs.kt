/*
 * Shows first-launch dialogs and sends usage events for first-launch and sign-in screens.
 * showFirstLaunchDialogs shows at most one alert: either an account-required notice triggered by
 * an intent extra, or a one-time smart-link message. Dismissing that alert, or the absence of any
 * alert, schedules a delayed check that may warn about an incompatible device. That check is gated
 * by the showingLaunchDialog flag and by per-kind and global timestamps in shared preferences. The
 * event helpers derive a method value from the user's sign-in state. submitExitEvent also copies
 * and then clears the last tap values held by AnalyticsTracker.
 */
package app.ui

import analytics.AnalyticsTracker
import androidx.fragment.app.DialogFragment
import app.resources.StringRes
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

object FirstLaunchDialogs {
    /**
     * This flag lives on the singleton object, so it is shared by every activity. It is set when a
     * check is scheduled and cleared only when the activity is not resumed at fire time. Once a
     * check runs on a resumed activity, the flag stays true and later calls schedule nothing.
     */
    private var showingLaunchDialog: Boolean = false

    /**
     * Returns true if a warning should be shown, but enforces throttling
     * @param kind a category for this kind of warning, warnings of the same kind won't be shown within a week
     * @return true if we should warn, or false if we're over some soft rate limit.
     */
    private fun shouldWarn(kind: String): Boolean {
        val now = System.currentTimeMillis()
        // Enforce min time between same-kind warnings
        var lastKind = FlipboardManager.instance.sharedPreferences.getLong("warned_$kind", 0)
        // 1000 * 3600 * 24 * 7 = 604,800,000 ms, one week, which fits in Int before being added to
        // the Long. A stored 0 means this kind was never warned.
        if (lastKind > 0 && now < lastKind + 1000 * 3600 * 24 * 7) {
            return false
        }
        // Enforce min time between any warnings
        lastKind = FlipboardManager.instance.sharedPreferences.getLong("warned_last", 0)
        // 1000 * 3600 * 24 = 86,400,000 ms, one day, applied across all kinds.
        if (lastKind > 0 && now < lastKind + 1000 * 3600 * 24) {
            return false
        }
        // Store when we last warned overall, and about this kind
        val edit = FlipboardManager.instance.sharedPreferences.edit()
        edit.putLong("warned_last", now)
        edit.putLong("warned_$kind", now)
        edit.apply()
        return true
    }

    private fun scheduleFirstLaunchDialog(activity: FlipboardActivity, delayMillis: Long) {
        if (showingLaunchDialog) {
            return
        }
        showingLaunchDialog = true
        // The check runs on the manager's delayed post after delayMillis, not immediately.
        FlipboardManager.instance.postDelayed(delayMillis) {
            if (!activity.isResumed) {
                // If the activity is not resumed when the post fires, nothing is shown and no
                // timestamp is written. The flag is cleared so a later call can try again.
                showingLaunchDialog = false
            } else if (!FlipboardManager.instance.isCompatibleDevice() && FirstLaunchDialogs.shouldWarn("compat")) {
                val fragment = AlertDialogFragment()
                fragment.setPositiveButtonTextId(StringRes.ok_button)
                fragment.setMessageId(StringRes.incompatible_device_message)
                fragment.show(activity.getSupportFragmentManager(), "incompatible")
            }
        }
    }

    @JvmStatic
    fun showFirstLaunchDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.getIntent()
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // The extra is removed so that calling this again on the same intent does not repeat
            // the alert.
            intent.removeExtra("extra_show_invite_dialog")
            val alert = AlertDialogFragment()
            alert.setTitleId(StringRes.account_required_title)
            alert.setMessageId(StringRes.account_required_message)
            alert.setPositiveButtonTextId(StringRes.ok_button)
            // Because the alert cannot be cancelled, the flow continues through the listener's
            // onDialogAction, which schedules the compatibility check after 300 ms.
            alert.isCancelable = false
            alert.setListener(object : DialogCallback() {
                override fun onDialogAction(dialog: DialogFragment) {
                    scheduleFirstLaunchDialog(flipboardActivity, 300L)
                }
            })
            alert.show(flipboardActivity.getSupportFragmentManager(), "account_required")
        } else if (FlipboardManager.instance.sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // Only show the smart link message once
            val prefs = FlipboardManager.instance.sharedPreferences
            val edit = prefs.edit()
            // The flag is removed before the alert is shown. The message is therefore one-time
            // even if the alert is never acknowledged.
            edit.remove("show_firstlaunch_smartlink_message")
            edit.apply()
            val alert = AlertDialogFragment()
            alert.setTitleId(StringRes.smartlink_message_title)
            alert.setMessageId(StringRes.smartlink_message)
            alert.setPositiveButtonTextId(StringRes.ok_button)
            alert.isCancelable = false
            alert.setListener(object : DialogCallback() {
                override fun onDialogAction(dialog: DialogFragment) {
                    scheduleFirstLaunchDialog(flipboardActivity, 300L)
                }
            })
            alert.show(flipboardActivity.getSupportFragmentManager(), "smartlink_message")
        } else {
            // With neither alert pending, the compatibility check runs after a longer 1500 ms
            // delay.
            scheduleFirstLaunchDialog(flipboardActivity, 1500L)
        }
    }

    fun addTopicSections() {
        // Sections to subscribe to initially are defined in the config object
        val firstLaunch = AnalyticsTracker.configFirstLaunch ?: return
        val systemDefaultSections = firstLaunch.TopicPickerDefaultSections
        if (systemDefaultSections == null) {
            return
        }
        val um = FlipboardManager.instance.user
        val count = systemDefaultSections.size
        // The fourth argument of addSection is true only for the last entry. For example, with 3
        // sections only index 2 passes true.
        systemDefaultSections.forEachIndexed { index, defaultSection ->
            um.addSection(Section(defaultSection, defaultSection.title), -2, true, index == count - 1, "firstlaunch", null, null)
        }
    }

    /**
     * Returns true after showing a no-network alert and false when connected, in which case no
     * alert is shown.
     */
    fun checkNetworkAndWarn(flipboardActivity: FlipboardActivity): Boolean {
        // Check for networking issues
        if (FlipboardManager.instance.networkManager.isConnected) {
            return false
        }

        val alert = AlertDialogFragment()
        alert.setTitleId(StringRes.no_network_title)
        alert.setMessageId(StringRes.no_network_message)
        alert.setPositiveButtonTextId(StringRes.ok_button)
        alert.show(flipboardActivity.getSupportFragmentManager(), "no_network")
        return true
    }

    fun createFirstLaunchEvent(action: EventAction): UsageEvent {
        val event = UsageEvent.create(action, EventCategory.firstlaunch)
        event.set(CommonEventData.type, EventDataType.category_selector)
        event.set(CommonEventData.method, getMethodEventData())
        // nav_from is "home_carousel" when the first-launch origin is the home carousel, and
        // "firstlaunch" otherwise.
        event.set(CommonEventData.nav_from, if (FirstLaunchOrigin.isHomeCarousel()) "home_carousel" else "firstlaunch")
        return event
    }

    fun getMethodEventData(): MethodEventData {
        val user = FlipboardManager.instance.user
        // A signed-in anonymous user maps to anonymous_user, any other signed-in user to
        // existing_user, and a user who is not signed in to unknown.
        return if (user.isSignedIn()) {
            if (user.isAnonymous) MethodEventData.anonymous_user else MethodEventData.existing_user
        } else {
            MethodEventData.unknown
        }
    }

    fun submitEnterEvent(isContinue: Boolean, page: String, navFrom: String, usageCategory: EventCategory) {
        val event = UsageEvent.create(EventAction.enter, usageCategory)
        // A continue flow overrides both nav_from, set to "continue", and method, set to unknown.
        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        event.set(CommonEventData.method, if (isContinue) MethodEventData.unknown else getMethodEventData())
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.url, page)
        event.submit(true)
    }

    fun submitExitEvent(isContinue: Boolean, usageCategory: EventCategory, page: String, navFrom: String, method: SignInFlow.SignInMethod, isExistingUser: Boolean, smartLockResult: SignInFlow.SmartLockResult?, result: Int) {
        val event = UsageEvent.create(EventAction.exit, usageCategory)
        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        // With result 0, method matches the enter event. Any other result picks existing_user or
        // new_user from isExistingUser; for example, result = 1 with isExistingUser = false gives
        // new_user.
        val methodEventData = if (result == 0) {
            if (isContinue) MethodEventData.unknown else getMethodEventData()
        } else if (isExistingUser) MethodEventData.existing_user else MethodEventData.new_user
        event.set(CommonEventData.method, methodEventData)
        event.set(CommonEventData.target_id, method)
        event.set(CommonEventData.type, EventDataType.connect)
        event.set(CommonEventData.success, result)
        // Smart Lock details are attached only on success, and only when Smart Lock was actually
        // used.
        if (result == 1) {
            if (smartLockResult != null && smartLockResult.usedSmartLock()) {
                event.set(CommonEventData.partner_id, "smartlock")
                event.set(CommonEventData.item_type, if (smartLockResult.isSavedCredential()) "saved_credential" else "sign_in_hint")
            }
        }
        // url is set to page here, but for a successful existing-user sign-in the block below may
        // overwrite it with the tracker's last url.
        event.set(CommonEventData.url, page)

        // on successful sign-in of an existing account, copy the last tap values kept by AnalyticsTracker
        // into the event (where set) and then clear them
        if (result == 1 && isExistingUser) {
            var value: String?
            val tracker = AnalyticsTracker
            value = tracker.lastSectionId
            if (value != null) {
                event.set(CommonEventData.section_id, value)
            }
            value = tracker.lastUrl
            if (value != null) {
                event.set(CommonEventData.url, value)
            }
            value = tracker.lastReferUrl
            if (value != null) {
                event.set(CommonEventData.refer_url, value)
            }
            // All four values are cleared, including lastNavFrom, which is never copied into the
            // event.
            tracker.lastSectionId = null
            tracker.lastNavFrom = null
            tracker.lastUrl = null
            tracker.lastReferUrl = null
        }
        event.submit()
        if (!isExistingUser && result == 1) {
            // The attribution event is sent only for a successful new-user sign-in, after the
            // usage event is submitted.
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    fun submitTapEvent(isContinue: Boolean, usageCategory: EventCategory, navFrom: String, signInMethod: SignInFlow.SignInMethod) {
        // The tap event records the chosen sign-in method as target_id and follows the same
        // continue override as the enter event.
        val event = UsageEvent.create(EventAction.tap_action, usageCategory)
        event.set(CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
        event.set(CommonEventData.method, if (isContinue) MethodEventData.unknown else getMethodEventData())
        event.set(CommonEventData.target_id, signInMethod)
        event.set(CommonEventData.type, EventDataType.connect)
        event.submit()
    }
}
