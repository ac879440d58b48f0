/*
 * Builds the home carousel screen. It inflates a layout with a view pager of sections, a sliding
 * title strip and an edit-home button, then connects a HomeCarouselAdapter to them and reacts to
 * page changes, app foreground and background events, and section-change events. Section data
 * comes from SectionRequests.fetchHomeSections, passes through loadSections and onSectionsLoaded
 * into the adapter, and then the pager position is restored from a saved id, from the creation
 * page, or from the section shown before. Board creation goes through createBoard. For anonymous
 * users it first routes through login and stores a pendingAction that runPendingAction replays
 * later. A board that is added successfully is recorded in newlyAddedSection and scrolled to by
 * applyNewlyAddedSection once the next SectionsChanged event reloads the sections. The
 * sectionsLoaded flag gates writes to the view model's carousel target and the search tooltip.
 */
package flipboard.gui

import analytics.AccountCreationUsage
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import core.R
import dialogs.AlertDialogFragment
import dialogs.SavingImageDialog
import util.AppStateHelper
import util.clamp
import util.getThemeColor
import util.observeOnMain
import util.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.FavoritesFullDialog
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.LessLikeThisOptions
import flipboard.io.SectionRequests
import flipboard.io.SectionsResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TopicInfo
import flipboard.service.AppConfig
import flipboard.service.BoardAction
import flipboard.service.FlipboardManager
import flipboard.service.FavoritesFullException
import flipboard.service.Section
import flipboard.service.SyncQueue
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicReference
import events.EditionChangedEvent
import util.BoardUsage
import app.ui.LoginUtil
import app.ui.UserCommsManager
import util.bindToActivity

/**
 * The state written by onSaveInstanceState under the saved_section_id, saved_section_id_timestamp,
 * section_presenter and section_presenter_page keys is read back in init from the same bundle.
 */
class HomeCarouselPresenter(
    private val activity: FlipboardActivity,
    model: HomeCarouselActivity.HomeViewModel,
    savedInstanceState: Bundle?
) : CardPresenter {
    /**
     * Inflated in init without a parent view and later published as view, which is why the inflate
     * lint warning is suppressed here.
     */
    @SuppressLint("InflateParams")
    private val contentView: View

    internal val viewPager: HomeCarouselViewPager

    internal val headerWrapper: View

    private val titleSlider: SlidingTitleLayout

    private val editHomeButton: View

    private val adapter: HomeCarouselAdapter

    /**
     * Set only when an anonymous user accepts the login prompt in createBoard; runPendingAction
     * invokes it and then clears it.
     */
    internal var pendingAction: (() -> Unit)? = null

    /**
     * Written by the add-to-home step of a board creation and consumed, then nulled, by
     * applyNewlyAddedSection on the next SectionsChanged reload.
     */
    private var newlyAddedSection: NewlyAddedSection? = null

    /**
     * Becomes true after the first fetch result reaches onSectionsLoaded and is never reset.
     * Before that, page selections leave the model's carousel target untouched and tooltip
     * requests are deferred.
     */
    private var sectionsLoaded: Boolean = false

    /**
     * Makes onEnter and onExit act only on real transitions, so repeated calls neither log the
     * enter event twice nor toggle setFlipOpen again.
     */
    private var entered: Boolean = false

    // Set while the app is in the background, consumed when it comes back to the foreground
    private var pendingRefresh: Boolean = false

    /**
     * Set when updateSearchTooltip runs before sections have loaded; while it is set, the
     * SectionsChanged handler calls updateSearchTooltip again after the reload.
     */
    private var searchTooltipPending: Boolean = false

    override val view: View

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
        viewPager = contentView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = contentView.findViewById(R.id.home_carousel_header_wrapper)
        titleSlider = contentView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = contentView.findViewById(R.id.home_carousel_header_edit_home)
        // Both stay null unless the saved state passes the age check below, in which case the
        // initial load and the adapter start from scratch.
        var restoredSectionId: String? = null
        var pairAt: Pair<Int, Bundle>? = null

        // The saved position is only restored if the saved state is recent enough
        if (savedInstanceState != null && SystemClock.elapsedRealtime() - savedInstanceState.getLong("saved_section_id_timestamp") < AppConfig.getConfig().maxStateRestoreAgeSeconds * 1000L) {
            // Example: with maxStateRestoreAgeSeconds at 600 the limit is 600000, so state stamped
            // 700000 ms of elapsed realtime earlier is ignored. A missing timestamp reads as 0, so
            // the difference equals the full elapsed realtime.
            restoredSectionId = savedInstanceState.getString("saved_section_id")
            val bundle: Bundle? = savedInstanceState.getBundle("section_presenter")
            // A presenter bundle exists only when onSaveInstanceState found an inactive board
            // under the cursor; it is paired with the page index it was taken from.
            pairAt = if (bundle != null) {
                Pair(savedInstanceState.getInt("section_presenter_page"), bundle)
            } else {
                null
            }
        }

        // The adapter calls back into this presenter for header scroll changes and board creation,
        // and gets a FrontToggleListener seeded with an AtomicReference holding true.
        adapter = HomeCarouselAdapter(
            activity,
            model,
            viewPager,
            titleSlider,
            ::onScrollPositionChanged,
            { topicInfo -> createBoard(topicInfo) },
            FrontToggleListener(AtomicReference<Boolean?>(true), this)
        )

        adapter.setPendingState(pairAt)
        viewPager.adapter = adapter
        // Pages are separated by a margin whose drawable is a solid color taken from the current
        // theme.
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.carousel_page_margin)
        viewPager.setPageMarginDrawable(ColorDrawable(activity.getThemeColor(R.attr.carousel_page_margin_color)))

        // Logs a tap_action usage event typed edit_home before opening the favorites reorder
        // sheet.
        editHomeButton.setOnClickListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, "edit_home")
            usageEvent.submit()
            FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
        }

        // Posted so the first fetch starts after the constructor has finished and the adapter is
        // already attached to the pager.
        contentView.post { loadInitialSection(model, restoredSectionId) }
        LessLikeThisOptions.observeItemActions(activity, contentView)

        // Every SectionsChanged event triggers a full reload. Once it arrives, a freshly added
        // board is scrolled to and a deferred search tooltip is retried.
        SectionRequests.requestEvents.events().bindToActivity(activity).subscribe { requestStatus ->
            if (requestStatus is SectionRequests.Event.SectionsChanged) {
                loadSections(onLoaded = {
                    applyNewlyAddedSection()
                    if (searchTooltipPending) {
                        updateSearchTooltip()
                    }
                })
            }
        }

        // Boards are synced at most once every 15 minutes
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // lastRefreshTime lives in the companion, so the throttle is shared by every presenter in
        // the process; it starts at 0, so the first logged-in construction after 900000 ms of
        // uptime syncs. Logged-out users neither sync nor move the timestamp.
        if (elapsedRealtime - lastRefreshTime > 900000 && FlipboardManager.instance.user.isLoggedIn) {
            SectionRequests.syncBoards()
            lastRefreshTime = elapsedRealtime
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at page 0 so the board that was on screen before the first selection can be
            // told it left.
            private var prevPosition = 0

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Selecting the page that is already current does nothing.
                if (prevPosition != position) {
                    adapter.getItem(prevPosition)?.setOnPage(false, false)
                    // The newly selected board is marked on-page only if the activity is resumed;
                    // the previous one is always marked off-page.
                    adapter.getItem(position)?.setOnPage(activity.isActivityResumed, false)
                    prevPosition = position
                    if (position == adapter.lastPosition) {
                        adapter.getCreationPage()?.onPageShown()
                    }
                    // Skipped until sections have loaded, so programmatic moves during startup
                    // don't overwrite the target that loadInitialSection read.
                    if (sectionsLoaded) {
                        if (position == adapter.lastPosition) {
                            model.carouselTarget = "create_board"
                            model.carouselTargetSectionId = null
                        } else {
                            model.carouselTarget = "section"
                            // Page 0 records a null id, so a later loadInitialSection passes no
                            // saved id to loadSections and onSectionsLoaded falls back to its
                            // other branches.
                            val sectionId = if (position == 0) null else adapter.getSectionAt(position)?.remoteId
                            model.carouselTargetSectionId = sectionId
                        }
                    }
                    // Runs on every real page change with the title currently selected in the
                    // slider.
                    UserCommsManager.showTopicAddedToHomeTip(activity, titleSlider.currentSelected)
                }
            }
        })

        // Only app state events raised for this activity reach onAppStateEvent.
        AppStateHelper.events
            .filter { event -> event.activity === activity }
            .doOnNext { appStateEvent -> onAppStateEvent(appStateEvent) }
            .bindToActivity(activity)
            .subscribe()
        view = contentView
    }

    fun getAdapter(): HomeCarouselAdapter = adapter

    fun getFeedItems(): List<FeedItem> = adapter.currentFeedItems ?: emptyList()

    /**
     * Returns the adapter's page tracking name for the current page, which is not necessarily a
     * section remote id.
     */
    fun getCurrentSectionId(): String? = adapter.getPageTrackingName(viewPager.currentItem)

    /**
     * Null when the current page has no section in the adapter.
     */
    fun getCurrentSection(): Section? = adapter.getSectionAt(viewPager.currentItem)

    /**
     * First scrolls an inactive board back to the top, otherwise returns the pager to page 0. It
     * reports false only when already on page 0 with nothing to scroll, so the caller can handle
     * back itself.
     */
    fun onBackPressed(): Boolean {
        val boardUnderCursor = adapter.getItem(adapter.currentPosition)
        var handled = true
        if (boardUnderCursor != null && !boardUnderCursor.isActive()) {
            boardUnderCursor.scrollToTop()
        } else if (viewPager.currentItem != 0) {
            viewPager.setCurrentItem(0)
        } else {
            handled = false
        }
        return handled
    }

    /**
     * Reacts only to request code 1338 with a result of -1 (Activity.RESULT_OK) and data present.
     * requireNotNull throws if the magazine_id extra is missing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338 && resultCode == -1 && data != null) {
            val magazineId = requireNotNull(data.getStringExtra("magazine_id"))
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)

            if (addToHome) {
                // Jumps to the last page without animation, then scrolls back to the magazine's
                // page, the same pattern applyNewlyAddedSection uses.
                viewPager.setCurrentItem(adapter.lastPosition, false)
                viewPager.scrollToPage(adapter.indexOfSection(magazineId), 1500)
            }

            if (magazineWasGroup) {
                val magazineForEdit: Magazine?
                val userMagazines = FlipboardManager.instance.user.magazines
                var foundMagazine: Magazine? = null
                // Takes the first user magazine whose remoteid matches; if none matches, no
                // follow-up action runs.
                for (m in userMagazines) {
                    if (m.remoteid == magazineId) {
                        foundMagazine = m
                        break
                    }
                }
                magazineForEdit = foundMagazine

                if (magazineForEdit != null) {
                    MagazineActions.handleCreatedMagazine(magazineForEdit, activity, null, "magazine_create")
                }
            }
        }
    }

    /**
     * Every return to the foreground asks the adapter for a display update, but the current board
     * is refreshed only if a background event came first.
     */
    private fun onAppStateEvent(appStateEvent: AppStateHelper.AppStateEvent) {
        if (appStateEvent is AppStateHelper.AppStateEvent.Foreground) {
            adapter.submitDisplayUpdate()
            if (pendingRefresh) {
                adapter.getItem(adapter.currentPosition)?.refresh()
                pendingRefresh = false
            }
        } else if (appStateEvent is AppStateHelper.AppStateEvent.Background) {
            pendingRefresh = true
        }
    }

    /**
     * The section id and timestamp are always written, and the id is null on a page without a
     * section. The board state is added only for an inactive board, matching what init reads back.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val currentSection = getCurrentSection()
        outState.putString("saved_section_id", currentSection?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())

        val position = adapter.currentPosition
        val boardUnderCursor = adapter.getItem(position)
        if (boardUnderCursor != null && !boardUnderCursor.isActive()) {
            outState.putBundle("section_presenter", boardUnderCursor.getState())
            outState.putInt("section_presenter_page", position)
        }
    }

    /**
     * The source string is logged under the source key of the home_carousel_enter analytics event.
     */
    override fun onEnter(sectionId: String?, source: String?) {
        if (!entered) {
            entered = true
            val eventData = Bundle()
            eventData.putString("source", source)
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", eventData)
            adapter.setFlipOpen(true)
        }
    }

    override fun onExit() {
        if (entered) {
            entered = false
            adapter.setFlipOpen(false)
        }
    }

    internal fun onTopicSelected(topicInfo: TopicInfo) = createBoard(topicInfo)

    /** Shows the board creation page, the last of the carousel. */
    fun showCreationPage() {
        viewPager.setCurrentItem(adapter.lastPosition, true)
    }

    /**
     * Has three paths: anonymous users get a login prompt and return early, custom boards go to
     * MagazineActions.createCustomBoard, and all other boards run the create-then-add-to-home
     * stream behind a progress dialog.
     */
    private fun createBoard(boardTopicInfo: TopicInfo) {
        if (LoginUtil.isAnonymousUser()) {
            AccountCreationUsage.trackPrompt(
                UsageEvent.EventDataType.create_account,
                UsageEvent.MethodEventData.anonymous_user
            )
            val confirmDialog = ConfirmDialog.create(activity, R.string.connect_service_create_board_headline, R.string.connect_service_board_description)
            confirmDialog.setPositiveButton(R.string.connect_service_go) {
                AccountCreationUsage.trackPromptAccepted(
                    UsageEvent.EventDataType.create_account,
                    UsageEvent.MethodEventData.anonymous_user
                )
                // Board creation is retried once the login has finished
                pendingAction = TopicSelectAction(this, boardTopicInfo)
                AccountLoginActivity.startLogin(
                    activity,
                    "boards",
                    fromOnboarding = false,
                    requestCode = 1337,
                    onResult = LoginResultCallback(this)
                )
            }
            // Cancelling sets no pendingAction, so nothing is retried after this prompt.
            confirmDialog.setNegativeButton(R.string.cancel)
            confirmDialog.show()
            return
        }

        // Custom boards skip the progress dialog, the usage logging and the add-to-home step
        // below.
        if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            MagazineActions.createCustomBoard(activity, true, "home_carousel", boardTopicInfo.remoteid)
        } else {
            val creatingDialog = SavingImageDialog()
            creatingDialog.setMessage(R.string.creating_section)
            creatingDialog.show(activity, "creating_board")

            // For topics the server creates the board and its first result becomes the Section; an
            // empty results list makes first() throw, which ends in the generic error dialog.
            val createStream: Observable<Section> = if (boardTopicInfo.isTopic()) {
                FlipboardManager.instance.flapClient.boardClient
                    .createBoardByTopic(boardTopicInfo.title, boardTopicInfo.remoteid, listOf(boardTopicInfo.remoteid))
                    .map { response -> Section(response.results.first()) }
                    .doOnNext { section ->
                        section.tocSection.rootTopic = boardTopicInfo
                        SyncQueue.enqueue(BoardAction(FlipboardManager.instance.user, section.remoteId))
                        MagazineActions.trackBoardCreation("topical_board", 1, "home_carousel", section.title)
                    }
                    .doOnError {
                        MagazineActions.trackBoardCreation("topical_board", 0, "home_carousel")
                    }
            } else {
                // Non-topic info is wrapped into a local Section without any server call.
                Observable.just(
                    Section(boardTopicInfo.remoteid, "board", boardTopicInfo.title, boardTopicInfo.service, null, false)
                )
            }

            // The work runs on the IO scheduler. Each created section logs an exit usage event
            // with success 1, follows its root topic if needed, and is then added to home.
            createStream.subscribeOnIo()
                .flatMap { section ->
                    BoardUsage.createEvent(UsageEvent.EventAction.exit)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()

                    // Follow the root topic of the new board if it isn't followed yet
                    val rootTopic = section.tocSection.rootTopic
                    val rootTopicSection = if (rootTopic != null) FlipboardManager.instance.user.getSectionById(rootTopic.remoteid) else null
                    if (rootTopicSection != null && !rootTopicSection.isFollowed) {
                        FlipboardManager.instance.user.followSection(
                            rootTopicSection,
                            true,
                            true,
                            "find_your_passion"
                        )
                    }

                    SectionRequests.addToHome(section, "board_creation")
                        .doOnNext {
                            // canPersonalize is true only for topics whose customizationType is
                            // not "none". A topic with "none" therefore gets no customize sheet
                            // later, only a board info update if it is a board.
                            newlyAddedSection = NewlyAddedSection(
                                section.remoteId,
                                boardTopicInfo.isTopic() && boardTopicInfo.customizationType != "none"
                            )
                            MagazineActions.trackSectionAction(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
                        }
                        .doOnError {
                            MagazineActions.trackSectionAction(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
                        }
                }
                .observeOnMain()
                .doOnTerminate { creatingDialog.dismiss() }
                .doOnError { throwable ->
                    if (throwable is FavoritesFullException) {
                        // A full favorites list shows a dialog whose callback reruns createBoard
                        // with the same topic; any other error shows a generic alert.
                        FavoritesFullDialog.show(activity, boardTopicInfo.title) {
                            createBoard(boardTopicInfo)
                        }
                    } else {
                        val errorDialog = AlertDialogFragment()
                        errorDialog.setTitle(R.string.error_title)
                        errorDialog.setMessage(R.string.error_creating_board)
                        errorDialog.show(activity, "error_creating_board")
                        throwable.printStackTrace()
                    }
                }
                .subscribe(EditionChangedEvent())
        }
    }

    /**
     * Example: f of 0.5 gives alpha 0.5 and a visible button. f of 0.9 is clamped to 0.8, giving
     * alpha 0.2, and the button turns invisible because 0.9 is not below 0.8.
     */
    private fun onScrollPositionChanged(f: Float) {
        editHomeButton.alpha = 1.0f - f.clamp(0.0f, 0.8f)
        editHomeButton.setVisibility(if (f < 0.8f) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Errors are only printed, so onLoaded never runs for a failed fetch.
     */
    private fun loadSections(savedSectionId: String? = null, onLoaded: (() -> Unit)? = null) {
        SectionRequests.fetchHomeSections().subscribeOnIo().observeOnMain()
            .doOnNext { result -> onSectionsLoaded(savedSectionId, onLoaded, result) }
            .doOnError { obj -> obj.printStackTrace() }
            .subscribe(EditionChangedEvent())
    }

    private fun onSectionsLoaded(
        savedSectionId: String?,
        onLoaded: (() -> Unit)?,
        result: SectionsResult
    ) {
        val list = result.sections
        // Captured before setSections replaces the list, because afterwards the old position no
        // longer identifies the page the user was on.
        val wasLastPosition = adapter.currentPosition == adapter.lastPosition
        val currentSection = adapter.getSectionAt(adapter.currentPosition)
        adapter.setSections(list)
        sectionsLoaded = true

        // Priority: an explicit saved id first, then keeping the creation page, then finding the
        // previously shown section again.
        when {
            savedSectionId != null -> {
                val indexOfSection = adapter.indexOfSection(savedSectionId)
                // When indexOfSection returns -2 the pager stays where it is; any other value is
                // applied.
                if (indexOfSection != -2) {
                    viewPager.setCurrentItem(indexOfSection, false)
                }
            }
            wasLastPosition -> {
                viewPager.setCurrentItem(adapter.lastPosition, false)
            }
            else -> {
                currentSection?.let { section ->
                    val indexOfSection = adapter.indexOfSection(section.remoteId, false)
                    // The index is applied only within 0 until list.size. Example: with 5
                    // sections, a result of 5 or -1 leaves the pager in place.
                    if (indexOfSection >= 0 && indexOfSection < list.size) {
                        viewPager.setCurrentItem(indexOfSection, false)
                    }
                }
            }
        }
        // Runs after the pager has been positioned, so callbacks see the final page.
        onLoaded?.invoke()
    }

    private fun applyNewlyAddedSection() {
        // Cleared before scrolling so a later reload does not scroll to the same board again.
        val savedSectionId = newlyAddedSection ?: return
        val remoteId = savedSectionId.remoteId
        val canPersonalize = savedSectionId.canPersonalize
        newlyAddedSection = null
        // Jumps to the last page first and then scrolls to the new board's index.
        viewPager.setCurrentItem(adapter.lastPosition, false)

        viewPager.scrollToPage(
            adapter.indexOfSection(remoteId),
            1500,
            action = {
                val targetSection = adapter.getSectionAt(viewPager.currentItem)
                if (canPersonalize && targetSection != null) {
                    targetSection.pendingPersonalization = true
                    BoardCustomizePresenter.show(
                        activity,
                        targetSection,
                        UsageEvent.MethodEventData.cover,
                        "find_your_passion"
                    )
                } else if (targetSection != null && targetSection.isBoard) {
                    FlipboardManager.instance.flapClient.updateBoardInfo(targetSection).subscribeOnIo().subscribe(EditionChangedEvent())
                }
            }
        )
    }

    /**
     * "section" restores the model's id, which may be null. "create_board" moves to the last page
     * immediately and passes no id, leaving onSectionsLoaded to keep that page. Anything else uses
     * the restored id or falls back to the cover stories id.
     */
    private fun loadInitialSection(model: HomeCarouselActivity.HomeViewModel, pendingRestoredSectionId: String?) {
        val carouselTarget = model.carouselTarget
        var savedSectionId: String? = null

        when (carouselTarget) {
            "section" -> savedSectionId = model.carouselTargetSectionId
            "create_board" -> viewPager.setCurrentItem(adapter.lastPosition, false)
            else -> savedSectionId = pendingRestoredSectionId ?: "auth/flipboard/coverstories"
        }

        loadSections(savedSectionId, null)
    }

    /**
     * Invokes the stored action at most once; clearing it afterwards prevents the same action from
     * replaying on a later call.
     */
    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Shown only when no topics are followed, anchored to the title of the last page. When
     * sections have not loaded yet, the request is remembered instead.
     */
    fun updateSearchTooltip() {
        if (sectionsLoaded) {
            searchTooltipPending = false
            if (SectionRequests.followedTopicCount == 0) {
                UserCommsManager.showTooltip(
                    activity,
                    "search_more_topics_tooltip",
                    titleSlider.getTitleView(adapter.lastPosition),
                    onDismiss = {}
                )
            }
        } else {
            searchTooltipPending = true
        }
    }

    companion object {
        /**
         * Timestamp for the board-sync throttle in init, shared by all instances in the process.
         */
        private var lastRefreshTime: Long = 0
    }

    /**
     * Remote id of a board just added to home, and whether the customize sheet should open once it
     * is scrolled to.
     */
    data class NewlyAddedSection(
        val remoteId: String,
        val canPersonalize: Boolean
    )
}
