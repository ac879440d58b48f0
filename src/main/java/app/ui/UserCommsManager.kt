/*
 * Loads user comm items by id, keeps them in an in-memory cache, and shows each one as a slide-up
 * sheet, full-screen page, dialog, tooltip, snackbar or toast, chosen by the item's type and
 * display style. Items reach the cache from a bundled disk load, a bulk fetch or a per-id fetch;
 * loadAndShow delivers an item on the main thread to a handler, and showUserComm builds the view.
 * Showing an item submits an enter usage event, and closing or accepting it submits an exit event
 * through logUsageEvent, which a caller-supplied builder may replace. The shownIds set and the
 * updates emitter track ids recorded as shown, and several show methods check that set before
 * loading anything.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import util.ViewUtils
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ConfirmDialog
import flipboard.gui.ReaderPopup
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserCommsType
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import events.EventEmitter
import resources.R
import dialogs.DialogBuilder
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicReference

/**
 * A singleton, so the cache, shown set and callbacks are shared by every caller in the process.
 */
object UserCommsManager {
    /**
     * Emits an id only when recordShown adds it to shownIds, so each add produces exactly one
     * emission.
     */
    private val updates = EventEmitter<String>()

    /** The ids of the user comms recorded as shown. */
    fun getUpdates(): EventEmitter<String> = updates
    /**
     * Read by the topic tip methods for a display title and a section id; while it is null those
     * tips are not loaded.
     */
    internal var currentSection: Section? = null

    /**
     * Keyed by item id and written by cacheResults, fetchUserComm and loadFromDisk; a later write
     * for the same id replaces the earlier item.
     */
    private val cachedItems = mutableMapOf<String, UserCommsItem>()
    /**
     * Ids go in through recordShown and come out in removeShown when showUserComm runs, so an id
     * can be recorded and emitted again after it is shown.
     */
    private val shownIds = mutableSetOf<String>()
    /**
     * Filled only for FULL_SCREEN items shown with onLinkClick; an entry stays until a later
     * registration for the same id overwrites it.
     */
    private val actionCallbacks = mutableMapOf<String, (FlipboardActivity, String?) -> Unit>()

    /**
     * Locks the object monitor, the same lock held by recordShown, completeUserComm and
     * dismissUserComm.
     */
    @Synchronized
    private fun removeShown(id: String) {
        shownIds.remove(id)
    }

    private fun cacheResults(response: UserCommsResponse) {
        // If a response has two items with the same id, the later one is the one kept.
        response.results.forEach { item -> cachedItems[item.id] = item }
    }

    /**
     * Returns null for a null or empty template; otherwise formats with a single argument, so
     * "Follow %s" with "News" gives "Follow News", and a null value is printed as "null".
     */
    internal fun formatString(template: String?, formatValue: String?): String? {
        if (template.isNullOrEmpty()) {
            return null
        }
        return String.format(template, formatValue)
    }

    /**
     * Marks the comm as displayed with its type, optional display style and id; logUsageEvent
     * builds the matching exit event.
     */
    internal fun submitEnterEvent(item: UserCommsItem) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { set(UsageEvent.CommonEventData.display_style, it.toString()) }
            set(UsageEvent.CommonEventData.item_type, item.id)
        }
        event.submit()
    }

    internal fun logUsageEvent(
        userCommsItem: UserCommsItem,
        actionTaken: Boolean,
        pagesSeen: Int? = null,
        usageEventBuilder: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) {
        // A var because the caller's builder may hand back a different event, which is then
        // submitted instead of this one.
        var event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
            userCommsItem.displayStyleType?.let { set(UsageEvent.CommonEventData.display_style, it.toString()) }
            set(UsageEvent.CommonEventData.item_type, userCommsItem.id)

            // target_id is set only when accepted, so a plain close sends no target.
            if (actionTaken) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }

            pagesSeen?.let { set(UsageEvent.CommonEventData.page_num, it) }
        }

        if (usageEventBuilder != null) {
            val modifiedUsageEvent = usageEventBuilder(event, actionTaken)
            // Keeps the original event if the builder still returns null at runtime.
            if (modifiedUsageEvent != null) {
                event = modifiedUsageEvent
            }
        }
        event.submit()
    }

    /**
     * The title, description and accept value default to the item's own fields, so callers
     * override them only to show formatted or substituted text.
     */
    internal fun showUserComm(item: UserCommsItem, activity: Activity, anchorView: View? = null, acceptActionValue: String? = item.acceptButtonAction?.value, title: String? = item.title, description: CharSequence? = item.description, onAccept: ((String?, Int?) -> Unit)? = null, onDismiss: (() -> Unit)? = null, onLinkClick: ((FlipboardActivity, String?) -> Unit)? = null, usageEventBuilder: ((UsageEvent, Boolean) -> UsageEvent)? = null) {
        removeShown(item.id)
        // One holder is shared by the accept handlers and the dismiss logging, so the exit event
        // reports whether accept ran before the view closed.
        val actionTaken = AtomicReference<Boolean?>(false)
        when (item.type) {
            UserCommsType.EDU -> when (item.displayStyleType) {
                UserCommsDisplayType.SLIDE_UP_SHEET -> {
                    // Dismissing the sheet logs the exit event using the same actionTaken holder.
                    val base = ConfirmDialog.create(activity, title, description)
                            .onDismiss(LogUsageRunner(item, actionTaken, usageEventBuilder))

                    val withCloseButton = if (item.closeButtonTitle.isNullOrEmpty()) base else base.addCloseButton(item.closeButtonTitle)

                    // An accept button is added only when the item has both an accept title and an
                    // accept action.
                    val close = if (!item.acceptButtonTitle.isNullOrEmpty() && item.acceptButtonAction != null) withCloseButton.addAcceptButton(item.acceptButtonTitle, AcceptActionRunner(activity, item, acceptActionValue, onAccept, actionTaken)) else withCloseButton
                    close.show()
                    // onDismiss runs right after show is called, not when the user closes the
                    // sheet.
                    onDismiss?.invoke()
                    submitEnterEvent(item)
                }
                UserCommsDisplayType.FULL_SCREEN -> {
                    if (onLinkClick != null) {
                        // Stored so completeUserComm can later pass the calling activity and
                        // return value to this callback.
                        actionCallbacks[item.id] = onLinkClick
                    }
                    // Passes only the first page, the bundled resource id for the item, and an
                    // empty string when there is no accept title.
                    EduFullScreenActivity.start(activity, item.id, item.pages?.firstOrNull(), BundledUserComms.resourceIdFor(item.id), item.acceptButtonTitle ?: "")
                    onDismiss?.invoke()
                    submitEnterEvent(item)
                }
                else -> logNonFatal(IllegalStateException("Given display style not supported: ${item.displayStyleType}"))
            }
            UserCommsType.DIALOG -> title?.let { nnTitle ->
                val dialog = DialogBuilder(activity).setUpperTitle(nnTitle).setMessage(description).setPositiveButton(item.acceptButtonTitle) { _, which ->
                    performAction(activity, item.acceptButtonAction, acceptActionValue, which, onAccept)
                    actionTaken.set(true)
                }.setNegativeButton(item.closeButtonTitle, null).setOnDismissListener {
                    // Runs on every dismissal, whichever button closed the dialog, so exactly one
                    // exit event follows each shown dialog.
                    logUsageEvent(item, actionTaken.get() == true, usageEventBuilder = usageEventBuilder)
                }.show()

                onDismiss?.invoke()
                submitEnterEvent(item)

                // Makes links in the message text clickable; this runs after show, once the
                // dialog's views exist.
                val message = dialog.findViewById<View>(R.id.alert_message)
                if (message is TextView) {
                    message.movementMethod = LinkMovementMethod.getInstance()
                }
            } ?: logNonFatal(IllegalStateException("Tried to show a dialog without a title: ${item.id}"))
            UserCommsType.TOOLTIP -> if (anchorView != null && title != null) {
                // With an accept action the button shows the accept title; otherwise it shows the
                // close title, or an empty string.
                val closeButtonTitle = if (item.acceptButtonAction != null) item.acceptButtonTitle else (item.closeButtonTitle ?: "")

                val tooltip = ReaderPopup(activity, anchorView, item.orientation, backgroundColor = ViewUtils.getColor(activity, android.R.color.transparent), text = title, buttonText = closeButtonTitle, isHint = item.displayStyleType == UserCommsDisplayType.HINT, onButtonClick = AcceptWithUsageRunner(item, usageEventBuilder, activity, onAccept))
                tooltip.setOutsideTouchable(true)
                tooltip.setTouchDismissible(true)

                // The tooltip is handed to a runner posted to the main thread together with
                // onDismiss.
                FlipboardManager.instance.postOnMainThread(DismissActionRunner(tooltip, onDismiss, item))
            } else {
                logNonFatal(IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${item.id}"))
            }
            UserCommsType.DIRECT_RESPONSE -> when (item.displayStyleType) {
                UserCommsDisplayType.SNACKBAR -> if (title != null && title.isNotEmpty() && actionTaken.get() != true && anchorView != null) {
                    Snackbar.make(anchorView, title, item.duration).setAction(item.acceptButtonTitle) {
                        // A fixed which of -3 is passed so onAccept receives the same arguments as
                        // it does from the dialog path.
                        performAction(activity, item.acceptButtonAction, acceptActionValue, -3, onAccept)
                        actionTaken.set(true)
                    }.addCallback(SnackbarUsageCallback(item, actionTaken, usageEventBuilder)).show()
                    onDismiss?.invoke()
                    submitEnterEvent(item)
                } else {
                    logNonFatal(IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${item.id}"))
                }
                UserCommsDisplayType.TOAST -> {
                    // A toast submits only an enter event: no exit event is logged and onDismiss
                    // is not called.
                    Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
                    submitEnterEvent(item)
                }
                else -> logNonFatal(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
            }
            else -> {}
        }
    }

    internal fun performAction(activity: Activity, action: UserCommsAction?, deepLink: String? = null, which: Int? = null, onAction: ((String?, Int?) -> Unit)? = null) {
        // A null action maps to -1, so no branch matches, but onAction below still runs with a
        // null value.
        when (action?.type ?: -1) {
            UserCommsActionType.SEQUENCE -> action?.let {
                // A SEQUENCE action marks its value as shown, which emits on updates if the id is
                // new.
                UserCommsManager.recordShown(action.value)
            }
            UserCommsActionType.URL -> if (deepLink != null) {
                activity.startActivity(Intent("android.intent.action.VIEW").apply {
                    data = Uri.parse(deepLink).buildUpon().appendQueryParameter("navFrom", "snackbar").build()
                })
            }
        }
        // Runs for every action type after the branch, including types neither branch handles.
        onAction?.invoke(action?.value, which)
    }

    private fun loadUserComm(userCommsId: String): Observable<UserCommsItem> {
        // A cached item is served right away while a fresh copy is fetched in the background.
        return cachedItems[userCommsId]?.let {
            // The caller gets the cached copy at once; the background fetch refreshes the cache
            // for later loads only.
            val observable = Observable.just(it)
            fetchUserComm(userCommsId).subscribe(EditionChangedEvent())
            observable
        } ?: fetchUserComm(userCommsId)
    }

    private fun fetchUserComm(userCommsId: String): Observable<UserCommsItem> {
        // The request runs on the IO scheduler, and every item it emits overwrites the cache entry
        // for that id.
        return ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.getUserComm(userCommsId)).doOnNext { item ->
            cachedItems[userCommsId] = item
        }
    }

    private fun loadAndShow(id: String, onError: ((Throwable) -> Unit)? = null, onSuccess: (UserCommsItem) -> Unit) {
        // Results are delivered on the main thread so the handlers can build views; errors go only
        // to onError, when one is given.
        ViewUtils.observeOnMain(loadUserComm(id)).doOnNext { item ->
            onSuccess(item)
        }.doOnError { error ->
            onError?.invoke(error)
        }.subscribe(EditionChangedEvent())
    }

    @Synchronized
    fun completeUserComm(userCommId: String, callingActivity: FlipboardActivity, returnValue: String?) {
        // The accepted exit event needs the item in the cache, but the stored callback is invoked
        // either way.
        cachedItems[userCommId]?.let { item -> logUsageEvent(item, actionTaken = true) }
        actionCallbacks[userCommId]?.invoke(callingActivity, returnValue)
    }

    @Synchronized
    fun dismissUserComm(userCommId: String) {
        // Logs a non-accepted exit, and only for an item already in the cache.
        cachedItems[userCommId]?.let { item -> logUsageEvent(item, actionTaken = false) }
    }

    @Synchronized
    fun recordShown(id: String?) {
        // A duplicate id is ignored, so listeners on updates see each id once per add.
        if (id != null && !shownIds.contains(id)) {
            shownIds.add(id)
            updates.emit(id)
        }
    }

    fun fetchEdus() {
        if (!AppConfig.current().disableUserCommsApi) {
            // The whole response goes into the cache, with no per-item callback and no update
            // emission.
            ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.client.edus).doOnNext { response -> cacheResults(response) }.subscribe(EditionChangedEvent())
        }
    }

    fun loadFromDisk(context: Context) {
        // Runs only while the cache is empty, so bundled items never replace fetched ones.
        if (cachedItems.isEmpty()) {
            cachedItems.putAll(BundledUserComms.loadBundled(context))
        }
    }

    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        loadAndShow("like_feedback_snackbar", onSuccess = AuthorSectionLinkHandler(authorSectionLink, activity, anchorView))
    }

    /** Shows the tooltip user comm [userCommId] next to [anchorView]. */
    fun showTooltip(activity: Activity, userCommId: String, anchorView: View, onDismiss: () -> Unit) {
        // The caller's onDismiss is passed on as onComplete to the shared handler.
        showUserCommById(activity, userCommId, anchorView, onComplete = onDismiss)
    }

    fun showUserCommById(activity: Activity, userCommId: String, anchorView: View? = null, callback: ((String?, Int?) -> Unit)? = null, fullScreenCallback: ((FlipboardActivity, String?) -> Unit)? = null, onError: ((Throwable) -> Unit)? = null, onComplete: (() -> Unit)? = null) {
        // All display logic is in the handler, which receives the loaded item on the main thread.
        loadAndShow(userCommId, onError, ItemClickHandler(activity, anchorView, callback, onComplete, fullScreenCallback))
    }

    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, callback: ((String?, Int?) -> Unit)?) {
        loadAndShow("toxic_warning_dialog", onSuccess = ShowCommunityGuidelinesHandler(activity, callback))
    }

    fun showAddToHomeSnackbar(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Nothing is loaded when the section has no display title.
        followedTopicSection.displayTitle?.let { topicTitle ->
            loadAndShow("add_magazine_to_home", onSuccess = ShowSectionSuggestionHandler(activity, topicTitle, followedTopicSection, navFrom))
        }
    }

    fun showTopicAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        val title = currentSection?.displayTitle
        // Loads only when the current section has a non-blank title and this tip's id is already
        // in shownIds.
        if (!title.isNullOrBlank() && shownIds.contains("topic_added_to_home_tip")) {
            loadAndShow("topic_added_to_home_tip", onSuccess = ShowSectionDescriptionHandler(activity, sectionView))
        }
    }

    fun showTopicAddedToHomeCheck(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Gated by UserCommStore, not shownIds, so once marked seen there the check-it-out comm is
        // not loaded again.
        if (!UserCommStore.hasSeen("topic_added_to_home_check_it_out")) {
            loadAndShow("topic_added_to_home_check_it_out", onSuccess = OpenTopicCarouselHandler(followedTopicSection, activity, navFrom))
        }
    }

    fun showTopicAddedPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        val title = currentSection?.displayTitle
        // Also requires the current section to be the same section the caller passed in.
        if (!title.isNullOrBlank() && currentSection?.sectionId == section.sectionId && shownIds.contains("topic_added_personalize_tip")) {
            loadAndShow("topic_added_personalize_tip", onSuccess = ShowSectionTitleHandler(activity, personalizeButtonView))
        }
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // Requires the id to be recorded as shown here and not yet marked seen in UserCommStore.
        if (shownIds.contains("personalize_for_you") && !UserCommStore.hasSeen("personalize_for_you")) {
            loadAndShow("personalize_for_you", onSuccess = PersonalizeForYouHandler(activity, sectionActionButton))
        }
    }
}
