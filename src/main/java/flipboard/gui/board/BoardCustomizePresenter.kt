/*
 * Runs the bottom sheet where the user picks topics for a section. In "For You" mode it edits the
 * sections the user follows; otherwise it edits or creates a board of topics rooted at the
 * section's topic. The init block inflates the sheet and starts loading the picker's contents,
 * either from a board or from the followed sections. It also wires the search, tab, cancel and
 * done handlers. initialTopics holds the starting picks and selectedTopics the current ones;
 * getTopicsDiff compares them to enable Done and to decide what saveTopics sends, after which the
 * user is synced, the feed refreshed and the sheet dismissed.
 */
package flipboard.gui.board

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import analytics.UsageHelper

import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.widget.textChanges

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.ConfirmDialog
import flipboard.gui.IconButton
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.ToastUtil
import flipboard.gui.ViewBinders
import flipboard.io.FavoritesManager
import flipboard.model.BoardRanking
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.AppConfig
import flipboard.service.BoardAction
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventDataType

import app.ui.AppLogger
import helpers.DialogHelper
import helpers.LifecycleBinding

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import resources.R

import reactive.ObserverAdapter

import util.DisplayUtils
import util.StringFormatter
import util.ViewUtils

/**
 * Built by show() in the companion, once per opened sheet. parentBottomSheet is used to expand,
 * hide and dismiss the sheet, and notifyDismissed receives boardCreated when the sheet is
 * dismissed.
 */
class BoardCustomizePresenter(
    private val section: Section,
    val flipboardActivity: FlipboardActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    positiveButtonStringResId: Int,
    negativeButtonStringResId: Int,
    notifyDismissed: (Boolean) -> Unit
) {
    /**
     * Inflated against the sheet so layout params resolve, but not attached; show() hands it to
     * the sheet with showWithSheetView.
     */
    val contentView: View = run {
        val inflater = LayoutInflater.from(flipboardActivity)
        inflater.inflate(R.layout.topic_customize_sheet, parentBottomSheet, false)
    }
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)
    private val titleView: TextView = contentView.findViewById(R.id.topic_customize_title)
    private val subtitleView: TextView = contentView.findViewById(R.id.topic_customize_subtitle)
    private val searchBar: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)
    private val searchWrapper: LinearLayout = contentView.findViewById(R.id.topic_customize_search_wrapper)
    private val navBackButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
    private val buttonsContainer: View = contentView.findViewById(R.id.topic_customize_buttons_container)
    private val cancelButton: TextView = contentView.findViewById(R.id.topic_customize_cancel)
    private val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)
    private val maestraButton: ImageButton = contentView.findViewById(R.id.customize_maestra)
    private val followingTabLayout: TabLayout = contentView.findViewById(R.id.topic_customize_tab_layout)
    /**
     * Read through a delegate from a dimension resource; only used to shrink the picker's maximum
     * text width.
     */
    private val spacing: Int by ViewBinders.bindDimen(contentView, R.dimen.topic_picker_spacing)
    /**
     * Baseline for getTopicsDiff. It stays empty until loadBoard finds a matching board or
     * updateFollowedItemsInForYou collects the followed sections, so until then every pick counts
     * as an addition.
     */
    private var initialTopics: Set<TopicInfo> = emptySet()
    /**
     * Replaced wholesale with the picker's current selection on every change, and grown by
     * preselected topics in loadTopicGroups.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Only reported as the comma-joined target_id in submitUsageEvent; refreshed on load and after
     * a save returns a board.
     */
    private var subsections: List<TopicInfo> = emptyList()
    /** Version of the loaded board, `-1` until one is loaded. */
    private var boardVersion: Int = -1
    private val topicTitle: String = section.title ?: flipboardActivity.getString(R.string.placeholder_title)
    /** ID of the loaded board, or `null` if no board was loaded. */
    private var boardId: String? = null
    /**
     * Set from the matched board's root topic, or to the section's own remoteId when no board
     * matches. It is filtered out of picker lists and search results and appended to the topic IDs
     * when a board is created.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Becomes true only when a save returns a board section. If it is still false at dismissal, a
     * usage event with success 0 is submitted.
     */
    private var boardLoaded = false
    private var boardCreated = false
    /**
     * Holds the subscription made in updateSectionsForYou, so dismissing the sheet can stop the
     * delayed feed-update callbacks.
     */
    private var feedUpdateDisposable: Disposable? = null
    // IDs of the sections for which a feed update was already requested
    private val selectedSectionIds = ArrayList<String>()
    /**
     * Lazy, so that setSearchMode adds and removes the very same listener instance. Back presses
     * run the nav back button's handler and report the event as consumed.
     */
    private val dismissCallback by lazy {
        FlipboardActivity.OnBackPressedListener {
            navBackButton.performClick()
            true
        }
    }

    init {
        val personalizeFormatString = flipboardActivity.getString(R.string.tune_board_title_format)
        // Only non-For You titles get a '#' prefix; for example, "Travel" becomes "#Travel".
        val topicTitleArg = if (section.isForYou) topicTitle else "#$topicTitle"
        val formattedTitle = StringFormatter.format(personalizeFormatString, topicTitleArg)

        val formattedTitleSpannable = SpannableString.valueOf(formattedTitle)
        // The span assumes the placeholder sits at the same index in the formatted text as in the
        // format string. For a format of "Tune %s", subjectStart is 5, and "#Travel" (length 7)
        // colors characters 5 to 12.
        val subjectStart = personalizeFormatString.indexOf("%s")
        formattedTitleSpannable.setSpan(
            ForegroundColorSpan(ViewUtils.getColor(flipboardActivity, R.color.accent)),
            subjectStart,
            subjectStart + topicTitleArg.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        titleView.text = formattedTitleSpannable
        subtitleView.text = if (section.isForYou) flipboardActivity.getString(R.string.tune_board_subtitle_for_you) else flipboardActivity.getString(R.string.tune_board_subtitle_format, topicTitle)

        // The available width is the screen width minus the picker's horizontal padding, and text
        // gets three spacings less. For example, a 1080 px screen, 24 px padding on each side and
        // a 16 px spacing give pickerWidth 1032 and maxTextWidth 984.
        val pickerWidth = DisplayUtils.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight
        val maxTextWidth = pickerWidth - (spacing * 3)
        topicPicker.setup(
            maxTextWidth,
            pickerWidth,
            R.layout.topic_picker_topic_item,
            R.layout.topic_picker_magazine_item,
            if (section.isForYou) R.string.topics_header else R.string.suggested_topics_header,
            R.string.magazines_header,
            section.isForYou
        )

        // Tabs start hidden; only the For You branch shows them, and setSearchMode hides them
        // again while searching.
        followingTabLayout.visibility = View.GONE

        if (section.isForYou) {
            // "For You" mode.
            val params = searchWrapper.layoutParams as LinearLayout.LayoutParams
            // This mode alone drops the search wrapper's bottom margin, placing the tab layout
            // right under it.
            params.bottomMargin = 0
            searchWrapper.layoutParams = params

            val followingTab = followingTabLayout.newTab()
            followingTab.setText(flipboardActivity.getText(R.string.following_tab_title))
            val moreToFollowTab = followingTabLayout.newTab()
            moreToFollowTab.setText(flipboardActivity.getText(R.string.more_to_follow_tab_title))
            // "More to follow" is added first so that it is position 0, which the listener maps to
            // MORE_TO_FOLLOW_ONLY; any other position shows FOLLOWING_ONLY.
            followingTabLayout.addTab(moreToFollowTab)
            followingTabLayout.addTab(followingTab)

            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
            // The listener is registered only after this line, so this initial selection submits
            // no enter event.
            followingTabLayout.getTabAt(0)?.select() // Select first tab

            followingTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val updatedEvent = UsageEvent.create(
                        UsageEvent.EventAction.enter,
                        UsageEvent.EventCategory.personalize_for_you
                    )
                    when (tab?.position) {
                        0 -> {
                            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
                            updatedEvent.set(CommonEventData.type, EventDataType.more_to_follow)
                        }
                        else -> {
                            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.FOLLOWING_ONLY)
                            updatedEvent.set(CommonEventData.type, EventDataType.following)
                        }
                    }
                    updatedEvent.submit()
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })

            followingTabLayout.visibility = View.VISIBLE

            // Passing false marks this as the first load, which also triggers feed updates for
            // incomplete magazine sections. Recommendations are loaded separately and added to the
            // picker as their own group.
            updateFollowedItemsInForYou(false)
            loadForYouRecommendations()
        } else {
            // Other sections load their board first; loadBoard then always continues with
            // loadTopicGroups.
            loadBoard()
        }

        // Both topic sets are still empty here, so Done starts disabled and dimmed.
        updateDoneButtonState()

        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean) {
                // A quasi-topic is not a real pick: tapping it opens search and leaves
                // selectedTopics untouched.
                if (topicInfo.isQuasiTopic) {
                    // Moving to showing search results
                    setSearchMode(true)
                    topicPicker.enterSearch()
                } else {
                    // The listener receives the whole current selection map, so the set is
                    // replaced rather than toggled.
                    selectedTopics = currentSelectedTopics.values.toSet()
                    updateDoneButtonState()
                }
            }
        }

        // Gaining focus enters search mode and expands the sheet so the results have room.
        searchBar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.enterSearch()
            }
        }
        // Each keystroke restarts the 250 ms window, so a query runs only after typing pauses.
        val searchTextChanges = searchBar.textChanges()
            .debounce(250L, TimeUnit.MILLISECONDS)

        ViewUtils.observeOnMain(searchTextChanges)
            .switchMap { searchTopics(it) }
            .subscribe(ObserverAdapter())
        // Clearing the text also feeds an empty query through the debounce. Because focus moves to
        // contentView, searchTopics then finds the bar unfocused and calls exitSearch.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            topicPicker.exitSearch()
            contentView.requestFocus()
            DisplayUtils.hideSoftKeyboard(flipboardActivity)
        }
        cancelButton.setText(negativeButtonStringResId)
        cancelButton.setOnClickListener {
            val (toAdd, toRemove) = getTopicsDiff()
            // If the diff is empty, the sheet is dismissed without asking.
            if (toAdd.isEmpty() && toRemove.isEmpty()) {
                // Nothing changed, no sense asking to undo changes.
                parentBottomSheet.dismissSheet()
            } else {
                DialogHelper.withTitle(MaterialAlertDialogBuilder(contentView.context), R.string.are_you_sure)
                    .setMessage(R.string.you_will_lose_changes_you_made_to_subscriptions)
                    .setPositiveButton(R.string.discard) { _, _ ->
                        parentBottomSheet.dismissSheet()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener {
                        parentBottomSheet.sheetView.visibility = View.VISIBLE
                    }
                    .show()
                // The sheet is hidden while the dialog is up, and its dismiss listener shows it
                // again whether the user discards or stays.
                parentBottomSheet.sheetView.visibility = View.GONE
            }
        }

        doneButton.setText(positiveButtonStringResId)
        doneButton.setOnClickListener {
            // For sections that require topics, an empty selection is refused before any diff is
            // computed.
            if (section.requiresTopics && selectedTopics.isEmpty()) {
                ToastUtil.showError(flipboardActivity, flipboardActivity.getString(R.string.select_at_least_one_topic))
                return@setOnClickListener
            }
            val (toAdd, toRemove) = getTopicsDiff()
            // Removing favorited topics needs confirmation. joinToString lists their titles; for
            // example, titles A and B give "\n\nA\nB\n" after the message.
            val favoritesToRemove = toRemove.filter { FavoritesManager.isFavorite(it.remoteid) }
            if (favoritesToRemove.isNotEmpty()) {
                val favoriteTitles = favoritesToRemove.joinToString("\n", "\n\n", "\n") { it.title }
                // The plural message is used only when more than one favorite would be removed.
                val messageRes = if (favoritesToRemove.size > 1) R.string.remove_favorites_message_plural else R.string.remove_favorites_message
                DialogHelper.withTitle(MaterialAlertDialogBuilder(contentView.context), R.string.remove_favorites_title)
                    .setMessage(contentView.context.getString(messageRes) + favoriteTitles)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        saveTopics(toRemove, toAdd, boardVersion, parentBottomSheet)
                    }
                    .setNegativeButton(R.string.go_back, null)
                    .setOnDismissListener {
                        parentBottomSheet.sheetView.visibility = View.VISIBLE
                    }
                    .show()
                // Same hide-and-restore handling as the cancel dialog; saving happens only on OK.
                parentBottomSheet.sheetView.visibility = View.GONE
            } else if (toAdd.isEmpty() && toRemove.isEmpty()) {
                // Nothing changed, so the sheet closes without any network call.
                parentBottomSheet.dismissSheet()
            } else {
                saveTopics(toRemove, toAdd, boardVersion, parentBottomSheet)
            }
        }

        parentBottomSheet.addOnSheetDismissedListener {
            // Stops pending delayed feed updates, logs a failed edit if no board was ever
            // returned, then reports whether a board was created.
            feedUpdateDisposable?.dispose()
            if (!boardLoaded) {
                submitUsageEvent()
            }
            notifyDismissed(boardCreated)
        }

        // The settings button appears only when the manager's isMaestraEnabled flag is set; it
        // opens the board settings dialog.
        if (FlipboardManager.instance.isMaestraEnabled) {
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener {
                fetchBoardInfo()
            }
        } else {
            maestraButton.visibility = View.GONE
        }
    }

    /**
     * Plain set difference using TopicInfo equality. For example, initial {A, B} and selected {B,
     * C} give toAdd {C} and toRemove {A}.
     */
    private fun getTopicsDiff(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        val toAdd = selectedTopics.filter { it !in initialTopics }.toSet()
        val toRemove = initialTopics.filter { it !in selectedTopics }.toSet()
        return Pair(toAdd, toRemove)
    }

    /**
     * Saves the changed topics: for "For You" the user's followed sections are updated,
     * otherwise the loaded board is edited or a new board is created.
     */
    private fun saveTopics(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>, boardVersion: Int, parentBottomSheet: BottomSheetLayout) {
        // Done shows a spinner and stays disabled until doFinally, which blocks a second save
        // while one is running.
        doneButton.showLoading(null)
        doneButton.isEnabled = false

        val saveObservable: Observable<*> = if (section.isForYou) {
            // Only removed topics that are favorites and resolve to a followed topic section are
            // unfavorited before the follow changes are applied.
            val topicsToRemoveFromFavorites = topicsToRemove
                .filter { FavoritesManager.isFavorite(it.remoteid) }
                .mapNotNull { FlipboardManager.instance.user.getSectionById(it.remoteid) }
                .filter { it.isTopic }

            // fromCallable delays applyChangesForPersonalize until subscription. When favorites
            // must be removed, it runs only after removeFavorites emits.
            val updateUserObservable = Observable.fromCallable {
                applyChangesForPersonalize(topicsToRemove, topicsToAdd)
            }
            val personalizeObservable = if (topicsToRemoveFromFavorites.isNotEmpty()) {
                FavoritesManager.removeFavorites(topicsToRemoveFromFavorites, "personalize_sheet")
                    .flatMap { updateUserObservable }
            } else {
                updateUserObservable
            }
            ViewUtils.subscribeOnBackground(personalizeObservable)
        } else {
            // An existing board is edited with the version read at load time. An empty list of
            // added or removed IDs is sent as null.
            val boardObservable = if (boardId != null) {
                val addedTopicIds: List<String>? =
                    if (topicsToAdd.isNotEmpty())
                        topicsToAdd.map { it.remoteid }
                    else
                        null
                val removedTopicIds: List<String>? =
                    if (topicsToRemove.isNotEmpty())
                        topicsToRemove.map { it.remoteid }
                    else
                        null
                FlipboardManager.instance.flapClient.contentApi
                    .editBoard(boardId, addedTopicIds, removedTopicIds, boardVersion)
            } else {
                // For a new board the root topic is appended after the picks; for example, picks
                // [a, b] with root r send [a, b, r].
                val topicIds = topicsToAdd.map { it.remoteid } + rootTopicRemoteId
                FlipboardManager.instance.flapClient.contentApi.createBoardByTopic(
                    section.title,
                    rootTopicRemoteId,
                    topicIds
                )
            }
            // Board responses are handled on the main thread. Only the first result section is
            // used; a response without one leaves boardLoaded false.
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(boardObservable))
                .doOnNext { response ->
                    val boardSection = response.results.firstOrNull()
                    if (boardSection != null) {
                        boardLoaded = true
                        subsections = boardSection.subsections
                        // boardId is never assigned here, so a null value means this save created
                        // a board rather than editing one.
                        if (boardId == null) {
                            // A new board was created
                            boardCreated = true
                            User.eventBus.post(BoardAction(
                                FlipboardManager.instance.user,
                                boardSection.remoteid
                            ))
                            BoardEvents.logBoardCreated("topical_board", 1, navFrom, boardSection)
                        }
                        submitUsageEvent()
                    }
                }
        }

        // Each save emission is followed by a user sync. Only SYNC_SUCCEEDED or SYNC_NOT_REQUIRED
        // count as success and refresh the section feed; any other message shows the failure
        // toast.
        ViewUtils.observeOnMain(saveObservable.flatMap { syncUser() })
            .doOnNext { syncResult ->
                if (syncResult != User.Message.SYNC_SUCCEEDED && syncResult != User.Message.SYNC_NOT_REQUIRED) {
                    ToastUtil.showError(flipboardActivity, flipboardActivity.getString(R.string.changing_subscription_failed_message))
                } else {
                    ToastUtil.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.change_subscription_message))
                    FeedUpdater.updateSection(section, true, false)
                }
            }
            .doOnError {
                // Errors from the save, the favorites removal or the sync, including the sync
                // timeout, end up here.
                ToastUtil.showError(flipboardActivity, flipboardActivity.getString(R.string.changing_subscription_failed_message))
            }
            .doFinally {
                // Runs after success or failure alike: Done is restored and the sheet is
                // dismissed.
                doneButton.hideLoading()
                doneButton.isEnabled = true
                parentBottomSheet.dismissSheet()
            }
            .subscribe(ObserverAdapter())
    }

    /** Syncs the user if needed and emits the first sync result, waiting at most five seconds. */
    private fun syncUser(): Observable<User.Message> {
        val user = FlipboardManager.instance.user
        // A non-null pendingSync means local changes await syncing. sync is started, then the
        // first state-bus message other than SYNC_STARTED is taken as the result.
        val syncResult: Maybe<User.Message> = if (user.pendingSync != null) {
            user.sync(null, 0L)
            val syncEvents = user.syncStateBus.events().filter { it != User.Message.SYNC_STARTED }
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(syncEvents))
                .firstElement()
                .timeout(5L, TimeUnit.SECONDS)
        } else {
            // With nothing pending, the result is immediate, and saveTopics treats it as success.
            Maybe.just(User.Message.SYNC_NOT_REQUIRED)
        }
        return syncResult.toObservable()
    }

    /**
     * Synchronize personalize changes with the user database.
     */
    private fun applyChangesForPersonalize(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>) {
        for (topicToRemove in topicsToRemove) {
            // Each removed topic is looked up among the user's sections by its remote ID;
            // this.section.remoteId is passed along to both the unfollow and follow calls.
            val section = FlipboardManager.instance.user.getSectionById(topicToRemove.remoteid)
            FlipboardManager.instance.user.unfollowSection(section, true, "personalize_sheet", null, null, this.section.remoteId)
        }

        // withIndex makes the third followSection argument true only for the last topic; for
        // example, three topics pass false, false, true.
        for ((i, topicInfo) in topicsToAdd.withIndex()) {
            val section = FlipboardManager.instance.user.createSection(
                topicInfo.remoteid,
                topicInfo.feedType,
                topicInfo.title, topicInfo.service,
                null,
                false
            )
            // The image and author from the pick are copied onto the new section before it is
            // followed.
            section.tocSection.image = topicInfo.tileImage
            section.meta.authorDisplayName = topicInfo.author
            FlipboardManager.instance.user.followSection(section, true, i == topicsToAdd.size - 1,
                "personalize_sheet", null, this.section.remoteId, false)
        }
    }

    private fun updateDoneButtonState() {
        val toAddAndRemove = getTopicsDiff()
        // Enabled only when there is something to add or remove; the alpha below is then read back
        // from that state.
        doneButton.isEnabled = toAddAndRemove.first.isNotEmpty() || toAddAndRemove.second.isNotEmpty()

        if (doneButton.isEnabled) {
            doneButton.alpha = 1f
        } else {
            doneButton.alpha = 0.6f
        }
    }

    /**
     * Called after a save returns a board, and at dismissal when none did. success is 1 only when
     * boardLoaded is true.
     */
    private fun submitUsageEvent() {
        val event = UsageHelper.createSectionEvent(
            UsageEvent.EventCategory.magazine,
            UsageEvent.EventAction.edit,
            section
        )
        event.set(CommonEventData.success, if (boardLoaded) 1 else 0)
        event.set(CommonEventData.type, EventDataType.personalize)
        event.set(CommonEventData.method, navMethod)
        event.set(CommonEventData.nav_from, navFrom)
        // For example, subsections with IDs a and b give "a,b"; an empty list gives an empty
        // string.
        event.set(CommonEventData.target_id, subsections.joinToString(",") { it.remoteid })
        event.set(CommonEventData.section_id, section.remoteId)
        event.submit()
    }

    /**
     * The nav back button and the search icon swap places. The tabs show only outside search and
     * only in For You mode.
     */
    private fun setSearchMode(searching: Boolean) {
        navBackButton.visibility = if (searching) View.VISIBLE else View.GONE
        searchIcon.visibility = if (searching) View.GONE else View.VISIBLE
        followingTabLayout.visibility = if (!searching && section.isForYou) View.VISIBLE else View.GONE
        if (searching) {
            // While searching, back presses go to dismissCallback, which runs the nav back
            // handler; leaving search removes the listener again.
            flipboardActivity.addOnBackPressedListener(dismissCallback)
            searchBar.requestFocus()
            DisplayUtils.showSoftKeyboard(searchBar.context, searchBar, 0)
        } else {
            flipboardActivity.removeOnBackPressedListener(dismissCallback)
        }
    }

    private fun loadBoard() {
        // Board sections fetch their own boards; other sections fetch all boards and search them
        // for one rooted at this section.
        val boardsObservable = if (section.isBoard) {
            FlipboardManager.instance.flapClient.getBoardsForSection(section)
        } else {
            FlipboardManager.instance.flapClient.getBoards()
        }
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(boardsObservable))
            .doOnNext { response ->
                // The last board whose root topic matches this section
                val board = response.results.lastOrNull { tocSection ->
                    val remoteid = tocSection.rootTopic?.remoteid
                    remoteid != null && Section.remoteIdsMatch(remoteid, section.meta.rootTopic ?: section.remoteId)
                }
                if (board != null) {
                    boardId = board.boardId
                    board.subsections.forEach {
                        // Marking every subsection selected makes the picker show the board's
                        // current topics as checked.
                        it.isSelected = true
                    }
                    subsections = board.subsections
                    rootTopicRemoteId = board.rootTopic?.remoteid
                    // The root topic is hidden from the picker but kept in initialTopics, which
                    // gets all subsections.
                    topicPicker.setTopics(board.subsections.filter { it.remoteid != rootTopicRemoteId }, emptyList())
                    initialTopics = board.subsections.toSet()
                    selectedTopics = initialTopics
                    // Kept for editBoard and for the board settings dialog, which may overwrite
                    // it.
                    boardVersion = board.version
                } else {
                    // With no matching board, boardId stays null, so Done will create a board
                    // rooted at this section.
                    rootTopicRemoteId = section.remoteId
                }
            }
            .doFinally {
                // doFinally runs after success, error or no match alike, so topic groups load in
                // every case. On success this happens after rootTopicRemoteId is set.
                loadTopicGroups()
            }
            .subscribe(ObserverAdapter())
    }

    private fun loadTopicGroups() {
        var useSingleHeader = false
        // useSingleHeader is written in flatMap before any group is emitted, so every header
        // decision below already sees it.
        val customizeObservable = FlipboardManager.instance.flapClient.contentApi.customizeBoard(rootTopicRemoteId)
        val groupsObservable = ViewUtils.subscribeOnIo(customizeObservable)
            .flatMap { response ->
                useSingleHeader = response.groups.size == 1
                Observable.fromIterable(response.groups)
            }
        ViewUtils.observeOnMain(groupsObservable)
            .doOnNext { group: TopicGroup ->
                var headerTitle = contentView.context.getString(R.string.topics_about_title, topicTitle)
                if (!useSingleHeader) {
                    val groupTitle = group.title
                    if (groupTitle != null) {
                        headerTitle = groupTitle
                    }
                }
                topicPicker.addTopicGroup(
                    TopicGroupSection(
                        headerTitle,
                        null,
                        topics = group.subsections.filter { it.remoteid != rootTopicRemoteId }.toMutableList()
                    )
                )
                // Preselected topics join selectedTopics but not initialTopics, so they count as
                // additions in the diff.
                if (section.preselectTopics) {
                    val preselected = group.subsections.filter { it.preselect }
                    preselected.forEach {
                        it.isSelected = true
                    }
                    selectedTopics = selectedTopics + preselected
                    topicPicker.refreshSelection()
                }
            }
            .doOnComplete {
                // Cleared only after every group has arrived, so a later load for the same Section
                // instance does not preselect again.
                section.preselectTopics = false
            }
            .subscribe(ObserverAdapter())
    }

    private fun fetchBoardInfo() {
        // Uses section.boardId; a failed request shows an error toast instead of the dialog.
        val boardInfoObservable = FlipboardManager.instance.flapClient.contentApi.getBoardInfo(section.boardId)
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(boardInfoObservable))
            .doOnNext { response -> showBoardSettingsDialog(response) }
            .doOnError {
                ToastUtil(flipboardActivity).showErrorMessage(flipboardActivity.getString(R.string.update_subscription_error_toast))
            }
            .subscribe(ObserverAdapter())
    }

    private fun showBoardSettingsDialog(response: BoardsResponse) {
        val board = response.results.firstOrNull()
        val rootTopic = board?.rootTopic?.remoteid
        // Defaults apply when the response has no board: PERSONALIZED ranking, and version 0 from
        // the line below.
        val rankingSelection = board?.ranking ?: BoardRanking.PERSONALIZED
        var selectedRanking = rankingSelection
        // The map's keys become the dialog rows and its values their excluded state. One specific
        // section ID gets a fixed option key, otherwise the root topic is the first key; both maps
        // keep insertion order, so row positions match items.
        val optionsMap: MutableMap<String, Boolean> = if (section.remoteId == "auth/flipboard/coverstories") {
            mutableMapOf("flipboard/maestra%2Fcf" to false)
        } else if (rootTopic != null) {
            mutableMapOf(rootTopic to false)
        } else {
            LinkedHashMap()
        }
        boardVersion = board?.version ?: 0
        val boardExclusions = (board?.excludedSubsections ?: emptyList()).map { it.remoteid }
        // Existing exclusions are added as checked rows; a root topic that is already excluded
        // simply becomes checked.
        for (topicId in boardExclusions) {
            optionsMap[topicId] = true
        }
        val items = optionsMap.keys.toTypedArray()

        val dialog = SwipeDismissBottomSheetDialog(flipboardActivity)
        val view = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_exclusions_dialog, null)
        val listView = view.findViewById<ListView>(R.id.board_exclusions_list)
        // Each row's label is built from its key, with the root topic labelled distinctly.
        listView.adapter = object : ArrayAdapter<String>(flipboardActivity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, items.map {
            when (it) {
                rootTopic -> "Exclude Root Topic ${it}"
                else -> "Exclude ${it}"
            }
        }.toTypedArray()) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Rows take their checked state from optionsMap each time they are drawn, so
                // recycled rows show the map's state.
                listView.setItemChecked(position, optionsMap[items[position]] ?: false)
                return super.getView(position, convertView, parent)
            }
        }

        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Each click writes the row's new checked state back into optionsMap, the single source
        // for saving.
        listView.setOnItemClickListener { _, _, position, _ ->
            optionsMap[items[position]] = listView.isItemChecked(position)
        }

        val spinner = view.findViewById<Spinner>(R.id.board_ranking_spinner)
        val rankings = BoardRanking.values()
        spinner.adapter = ArrayAdapter(flipboardActivity, android.R.layout.simple_list_item_1, android.R.id.text1, rankings.map { it.display })
        // The spinner starts on the board's current ranking; selections only change the local
        // selectedRanking.
        spinner.setSelection(rankings.indexOf(selectedRanking))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedRanking = rankings[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val save = view.findViewById<Button>(R.id.dialog_positive_button)
        save.setOnClickListener {
            dialog.dismiss()
            val excludeList = ArrayList<String>()
            val includeList = ArrayList<String>()
            // Newly checked keys become exclusions and previously excluded keys now unchecked
            // become inclusions. For example, exclusions [x] and a map {r: true, x: false} give
            // excludeList [r] and includeList [x].
            for ((topicId, excluded) in optionsMap) {
                if (excluded) {
                    if (!boardExclusions.contains(topicId)) {
                        excludeList.add(topicId)
                    }
                    continue
                }
                if (boardExclusions.contains(topicId)) {
                    includeList.add(topicId)
                }
            }

            // Only update the board when something was toggled
            if (excludeList.isNotEmpty() || includeList.isNotEmpty() || selectedRanking != rankingSelection) {
                val updateObservable = FlipboardManager.instance.flapClient.contentApi
                    .updateBoard(section.boardId, excludeList, includeList, selectedRanking.name.lowercase(), boardVersion)
                ViewUtils.subscribeOnIo(updateObservable)
                    .doOnComplete {
                        FeedUpdater.updateSection(section, true, false)
                    }
                    .doOnError {
                        ToastUtil(flipboardActivity).showErrorMessage(flipboardActivity.getString(R.string.update_subscription_error_toast))
                    }
                    .subscribe(ObserverAdapter())
            }
        }
        save.text = flipboardActivity.getString(R.string.save)

        val cancel = view.findViewById<Button>(R.id.dialog_negative_button)
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        cancel.text = flipboardActivity.getString(R.string.cancel_button)

        dialog.setContentView(view)
        dialog.show()
    }

    private fun loadForYouRecommendations() {
        val recommendationsObservable = FlipboardManager.instance.flapClient.getForYouRecommendations(
            AppConfig.get().forYouRecommendedTopicDisplayCount,
            AppConfig.get().forYouRecommendedMagazineDisplayCount
        )
        // Both counts come from AppConfig, and results are handed to showForYouRecommendations on
        // the UI thread.
        ViewUtils.observeOnUiThread(ViewUtils.subscribeOnIo(recommendationsObservable))
            .doOnNext { stream -> showForYouRecommendations(stream) }
            .subscribe(ObserverAdapter())
    }

    private fun showForYouRecommendations(stream: FeedItemStream) {
        // Recommendations that are not followed yet
        val recommendedTopics = stream.stream?.firstOrNull { it.isRecommendedTopics() }?.items
            ?.mapNotNull { it.section }
            ?.filter { feedSection ->
                val remoteid = feedSection.remoteid
                // Sections with a null remoteid are kept; others are dropped when they match an
                // initial topic by remoteIdsMatch.
                remoteid == null || initialTopics.none { Section.remoteIdsMatch(remoteid, it.remoteid) }
            } ?: emptyList()
        val recommendedMagazines = stream.stream?.firstOrNull { it.isRecommendedMagazines() }?.items
            ?.mapNotNull { it.section }
            ?.filter { feedSection ->
                val remoteid = feedSection.remoteid
                remoteid == null || initialTopics.none { Section.remoteIdsMatch(remoteid, it.remoteid) }
            } ?: emptyList()
        // Only magazines with a social ID take part in the commentary lookup used for follower
        // counts.
        val socialIds = recommendedMagazines.mapNotNull { it.socialId }

        FlipboardManager.instance.fetchCommentary(socialIds) { result: CommentaryResult ->
            val topics = recommendedTopics.map { TopicInfo(it) }
            val magazines = recommendedMagazines.map { TopicInfo(it) }
            for (commentary in result.items) {
                // A missing "follower" metric yields an empty string. Commentary matching no
                // magazine is skipped, and magazines without commentary keep their default
                // followersFormatted.
                val followers = commentary.profileMetrics.firstOrNull { it.type == "follower" }?.value ?: ""
                val magazine = magazines.firstOrNull { it.socialId == commentary.id } ?: continue
                magazine.followersFormatted = followers
            }
            // Posted to the view so the picker is changed on the UI thread whichever thread runs
            // the callback.
            contentView.post {
                topicPicker.addTopicGroup(
                    TopicGroupSection(
                        flipboardActivity.getString(R.string.recommended_topics_header),
                        flipboardActivity.getString(R.string.recommended_magazines_header),
                        topics = topics.toMutableList(),
                        magazines = magazines.toMutableList()
                    )
                )
            }
        }
    }

    private fun updateFollowedItemsInForYou(afterFeedUpdate: Boolean) {
        // Followed sections are gathered on the Default dispatcher; the picker is updated on Main
        // afterwards.
        flipboardActivity.lifecycleScope.launch(Dispatchers.Default) {
            val sectionCategoryTopic = FlipboardManager.instance.user.sections
                .filter { it.isTopic }
                .map { TopicInfo(it.tocSection).apply {
                    isSelected = true
                } }
            val magazineSections = FlipboardManager.instance.user.sections
                .filter { it.isMagazine }
            val sectionCategoryMagazine = magazineSections
                .map { TopicInfo(it.tocSection).apply {
                    isSelected = true
                    author = it.authorDisplayName
                } }

            // The followed topics and magazines, all selected, become both the baseline and the
            // current selection, so nothing is in the diff yet.
            val followedItems = sectionCategoryTopic + sectionCategoryMagazine
            subsections = followedItems
            initialTopics = followedItems.toSet()
            selectedTopics = initialTopics

            launch(Dispatchers.Main) {
                topicPicker.setTopics(sectionCategoryTopic, sectionCategoryMagazine)
                // After a feed-update round, updateFollowedItemsInForYou(true) only refreshes the
                // picker, which stops further update rounds.
                if (!afterFeedUpdate) {
                    updateSectionsForYou(magazineSections)
                }
            }
        }
    }

    /**
     * Requests feed updates for up to six sections that are still missing their author or image,
     * preferring the ones currently visible in the picker.
     */
    private fun updateSectionsForYou(sections: List<Section>) {
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, which skips straight
        // to the fallback.
        val layoutManager = topicPicker.layoutManager as GridLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        var sectionsToUpdate: List<Section> = emptyList()
        if (firstVisiblePosition > -1) {
            // The visible range is inclusive; for example, positions 2 to 7 give subList(2, 8).
            // Topic items missing an author or a tile image are kept, up to six.
            val visibleItemsToUpdate = topicPicker.topicPickerList?.items
                ?.subList(firstVisiblePosition, layoutManager.findLastVisibleItemPosition() + 1)
                ?.filterIsInstance<TopicPickerList.TopicItem>()
                ?.filter { !(it.topicInfo.author != null && it.topicInfo.tileImage != null) }
                ?.take(6) ?: emptyList()
            sectionsToUpdate = sections.filter { section ->
                visibleItemsToUpdate.any { it.topicInfo.remoteid == section.remoteId }
            }
        }
        // With no visible candidates, up to six sections are chosen that lack an author or image
        // and were not requested before.
        if (sectionsToUpdate.isEmpty()) {
            sectionsToUpdate = sections.filter {
                // && binds tighter than ||, so a section is skipped when it has both author and
                // image, or when its ID was already requested.
                !(it.authorDisplayName != null && it.tocSection.image != null || selectedSectionIds.contains(it.remoteId))
            }.take(6)
        }
        if (sectionsToUpdate.isNotEmpty()) {
            // Recording the IDs keeps later fallback passes from requesting the same sections
            // again.
            selectedSectionIds.addAll(sectionsToUpdate.map { it.remoteId })
            // Serialized, so onNext calls from several threads reach the subscriber one at a time.
            // Emissions are bound to the activity's lifecycle and delayed by two seconds.
            val updateFeedSubject = PublishSubject.create<List<Section>>().toSerialized()
            val delayedUpdates = LifecycleBinding.bindTo(updateFeedSubject, flipboardActivity)
                .delay(2L, TimeUnit.SECONDS)
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(delayedUpdates))
                .doOnSubscribe { feedUpdateDisposable = it }
                .doOnComplete { updateFollowedItemsInForYou(true) }
                .doOnError { error -> AppLogger.main().logError(error) }
                .subscribe(ObserverAdapter())
            // The subscription above is made before the updater gets the subject, so no emission
            // is missed.
            FeedUpdater.updateSections(sectionsToUpdate, false, false, 0, updateSubject = updateFeedSubject)
        }
    }

    private fun searchTopics(sequence: CharSequence): Observable<List<TopicInfo>> =
        sequence.toString().trim().let {
            if (it.isNotEmpty()) {
                if (section.isForYou) {
                    FlipboardManager.instance.flapClient.searchForYou(
                        it,
                        max(AppConfig.get().forYouSearchMagazineDisplayCount, AppConfig.get().forYouSearchTopicDisplayCount)
                    )
                        .map { searchResultCategories ->
                            searchResultCategories.flatMap { category ->
                                val maxResultCount =
                                    if (category.category == SearchResultItem.FEED_TYPE_TOPIC)
                                        AppConfig.get().forYouSearchTopicDisplayCount
                                    else
                                        AppConfig.get().forYouSearchMagazineDisplayCount
                                // The root topic is dropped before the cap, so it never uses up a
                                // result slot.
                                category.searchResultItems.filter { it.remoteid != rootTopicRemoteId }.take(maxResultCount).map { TopicInfo().apply {
                                    feedType = it.feedType
                                    remoteid = it.remoteid as String
                                    title = it.title
                                    author = it.magazineAuthor
                                    tileImage = Image(imageUrl = it.imageURL)
                                } }
                            }
                        }
                        .onErrorResumeNext { Observable.empty() }
                } else {
                    // Outside For You, only topics are searched, and every result gets feedType
                    // "topic".
                    ViewUtils.observeOnMain(FlipboardManager.instance.flapClient.searchSections(it, "topic"))
                        .map { response -> response.searchResultItems.filter { it.remoteid != rootTopicRemoteId }.map {
                            TopicInfo().apply {
                                feedType = "topic"
                                remoteid = it.remoteid as String
                                title = it.title
                            }
                        } }
                        .onErrorResumeNext { Observable.empty() }
                }.doOnNext { searchResults ->
                    contentView.post {
                        // The magazines header is passed only in For You mode; otherwise it is
                        // null.
                        topicPicker.showSearchResults(searchResults,
                            flipboardActivity.getString(R.string.topics_header),
                            if (section.isForYou) flipboardActivity.getString(R.string.magazines_header) else null)
                    }
                }
            } else {
                // An empty query while the bar is focused keeps the search state; once focus is
                // gone, search ends and the normal lists return.
                if (searchBar.isFocused) {
                    topicPicker.enterSearch()
                } else {
                    // End search
                    topicPicker.exitSearch()
                }
                Observable.empty()
            }
        }

    companion object {
        /** Offers to personalize [section], then shows the personalize sheet if the user accepts. */
        fun showPersonalize(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            titleResId: Int,
            messageResId: Int,
            onSheetDismissedCallback: (Boolean) -> Unit
        ) {
            // Only OK opens the sheet, and then with the default Done and Cancel labels.
            ConfirmDialog.create(activity, titleResId, messageResId)
                .setPositiveButton(R.string.ok) {
                    show(activity, section, navMethod, navFrom, onSheetDismissedCallback = onSheetDismissedCallback)
                }
                .setNegativeButton(R.string.cancel_button)
                .show()
        }

        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            positiveButtonStringResId: Int = R.string.done,
            negativeButtonStringResId: Int = R.string.cancel_button,
            onSheetDismissedCallback: (Boolean) -> Unit = {}
        ) {
            // Any sheet already showing is dismissed first, so only this presenter's sheet is
            // shown.
            activity.bottomSheetLayout.dismissSheet()
            val presenter = BoardCustomizePresenter(
                section,
                activity,
                activity.bottomSheetLayout,
                navMethod,
                navFrom,
                positiveButtonStringResId,
                negativeButtonStringResId,
                onSheetDismissedCallback
            )
            val buttonsContainer = presenter.buttonsContainer
            val bottomSheetLayout = activity.bottomSheetLayout
            // The sheet peeks at two thirds of the layout height; for example, a height of 1500 px
            // gives 1000 px.
            bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2.0f / 3.0f)
            activity.bottomSheetLayout.showWithSheetView(presenter.contentView, ButtonsContainerTransformer(buttonsContainer))
            // The section's current subsections are logged when the sheet opens, before the user
            // changes anything.
            TopicPickerUsage.logCustomizeOpened(section, navFrom, section.tocSection.subsections)
        }
    }
}
