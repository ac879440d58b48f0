/*
 * Runs a bottom-sheet screen that collects a title, description and privacy choice, then creates
 * either a board from picked sources or a magazine (plain or group) through the content API and
 * returns the new id as the activity result. A sealed Mode drives a ViewFlipper: page 0 is the
 * title form, page 1 the source picker and page 2 the content picker. Each forward mode remembers
 * the mode it came from and carries a back-press listener that undoes it. The create button
 * dispatches on the current mode. The sheet slides in on entry, and finish waits for the slide-out
 * before the activity really closes.
 */
package flipboard.createMagazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import util.getColor
import util.hideKeyboard
import util.observeOnMain
import util.subscribeTo
import util.trimmed

import search.ContentPicker
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.BackPressListener
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.BoardMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.CoverMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.GroupMagazineMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.MagazineMode
import flipboard.createMagazine.CreateCustomMagazineActivity.Mode.SourcesMode
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.MagazineTracker
import flipboard.io.SectionRequests
import flipboard.io.SectionResponse
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.service.BoardAction
import flipboard.service.BoardLimitException
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionTopicRequest
import flipboard.service.User2

import reactive.EmptyObserver

import resources.R

import alerts.AlertBuilder
import sources.SourcePicker
import dialogs.AlertDialogFragment
import com.jakewharton.rxbinding4.widget.textChanges
import app.ui.SnackbarHelper
import util.setTitleRes

import io.reactivex.rxjava3.core.Observable

class CreateCustomMagazineActivity : FlipboardActivity() {
    /**
     * Starts as BoardMode because switchMode compares the outgoing mode's pageIndex, so a value
     * must exist before onCreate picks the real starting mode.
     */
    private var mode: Mode = BoardMode()
    private val contentSheetView: View by bindView(R.id.content_sheet)
    private val spaceView: View by bindView(R.id.space)
    val titleView: FLEditText by bindView(R.id.title)
    private val descriptionView: FLEditText by bindView(R.id.description)
    private val createButton: IconButton by bindView(R.id.create_button)
    private val privacyTextView: TextView by bindView(R.id.privacy_text)
    private val privacyToggle: SwitchCompat by bindView(R.id.privacy_toggle)
    private val modeTextView: TextView by bindView(R.id.create_custom_magazine_header_text)
    private val viewFlipper: ViewFlipper by bindView(R.id.flipper)
    /**
     * These fields are read once from the intent extras in onCreate. They are echoed into tracking
     * calls and results, and addToHome decides whether the new item is also added as a section.
     */
    private var addToHome: Boolean = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null
    /**
     * Holds the content picker view added for CoverMode so that restoreMode can remove that exact
     * child from the flipper.
     */
    private var pendingView: View? = null
    /**
     * Holds the remote ids of the sources chosen in the SourcePicker, replaced on every picker
     * callback and sent unchanged to createBoard.
     */
    private var sources: List<String> = emptyList()

    /**
     * The key travels as the int extra "magazine_type". onCreate maps it back, and any unknown or
     * missing key falls back to BoardMode.
     */
    enum class MagazineType constructor(val key: Int) {
        Board(0), Magazine(1), GroupMagazine(2)
    }

    override val screenName: String?
        get() = "create_custom_magazine"

    override fun finish() {
        // Slides the visible page off the bottom. That is the form sheet on page 0, otherwise the
        // whole flipper. The button height is added so nothing stays on screen, for example a
        // 800px sheet with a 120px button moves 920px.
        val targetView = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        targetView.animate().translationY(targetView.height.toFloat() + createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator()).setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The real finish runs only after the slide-out ends. The zero transition
                        // stops a system animation from playing on top of this one.
                        super@CreateCustomMagazineActivity.finish()
                        overridePendingTransition(0, 0)
                    }
                })
        // The button drops by its own height over the same 300ms, so both views leave together.
        createButton.animate()
                .translationY(createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
    }

    override fun onBackPressed() {
        // Both the back key and a tap on the space above the sheet go through the discard check.
        onExitRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_custom_magazine)
        val intent = intent
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        title = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillMagazineTitle = intent.getStringExtra("extra_prefill_title")
        val magazineVists = intent.getStringExtra("extra_prefill_magazine_visibility")
        // This is tri-state: null when the extra is absent, so the toggle then falls back to being
        // checked for group magazines only. For example, a group mode with no extra starts
        // private, and "private" passed in starts private in any mode.
        val isMagazinePrivate = if (magazineVists == null) null else magazineVists == MagazineVisibility.privateMagazine.key
        val magazineTypeKey = intent.getIntExtra("magazine_type", 0)
        // switchMode must run before the isGroup check and the button text below, because both
        // read the mode it sets.
        switchMode(when (magazineTypeKey) {
            MagazineType.Magazine.key -> MagazineMode()
            MagazineType.GroupMagazine.key -> GroupMagazineMode()
            else -> BoardMode()
        })
        val isGroup = mode is GroupMagazineMode
        privacyToggle.isChecked = isMagazinePrivate ?: isGroup

        spaceView.setOnClickListener { onExitRequested() }

        // The stream maps text to blank or non-blank and only reacts when that flips, so the
        // button colour and the error reset run once per transition, not on every keystroke.
        titleView.textChanges().map { nonBlank(it) }.distinctUntilChanged().doOnNext { onTitleValidated(it) }.subscribe()

        // The prefill is set after subscribing so that it passes through the same validation and
        // colours the button.
        prefillMagazineTitle?.let { titleView.setText(prefillMagazineTitle) }
        titleView.requestFocus()
        // Group magazines are created in one step. Boards and plain magazines show "next", though
        // only boards move on to a further page.
        createButton.setText(when (mode) {
            is GroupMagazineMode -> R.string.create_magazine_button
            else -> R.string.next_button
        })
        createButton.setOnClickListener { onCreateClicked() }

        // Posted so that the views have been measured, because animateEntrance offsets them by
        // their heights.
        contentSheetView.post { animateEntrance() }

        MagazineTracker.track(sectionId, rootTopicId, navFrom)
    }

    private fun onCreateClicked() {
        val title = titleView.text.toString()
        val length = title.length

        // Only an empty title is rejected here. A title of spaces has a nonzero length and goes on
        // to the mode's action.
        if (length == 0) {
            titleView.requestFocus()
            titleView.error = getString(R.string.title_missing_error)
        } else when (mode) {
            is MagazineMode -> createMagazine()
            is GroupMagazineMode -> createMagazine()
            is BoardMode -> showSourcePicker()
            is SourcesMode -> createBoard(titleView.text.toString(), descriptionView.text.toString(), sources)
            is CoverMode -> restoreMode()
        }
    }

    private fun nonBlank(sequence: CharSequence) =
            !sequence.isBlank()

    /**
     * Places both views below the screen by the same offsets finish uses, then animates them to
     * their resting position over 300ms.
     */
    private fun animateEntrance() {
        contentSheetView.apply {
            translationY = height.toFloat() + createButton.height
            animate().translationY(0F).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
        createButton.apply {
            translationY = height.toFloat()
            animate()
                    .translationY(0F)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
        }
    }

    /**
     * Any change between blank and non-blank clears an error shown earlier by onCreateClicked.
     */
    private fun onTitleValidated(valid: Boolean) {
        updateCreateButtonColor(valid)
        titleView.error = null
    }

    private fun updateCreateButtonColor(enabled: Boolean) {
        createButton.setTextColor(getColor(this, if (enabled) R.color.gray_dark else R.color.gray_light))
    }

    private fun showSourcePicker() {
        //Create SourcePicker and show it in viewFlipper
        val sourcePicker = SourcePicker(this, {
            updateCreateButtonColor(it.isNotEmpty())
            sources = it.map { source -> source.remoteId }
        }, onCoverClick = { showContentPicker(it) })
        // The picker view is added before switching so that flipper child 1 exists when switchMode
        // sets displayedChild to SourcesMode's pageIndex.
        viewFlipper.addView(sourcePicker.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)

        //Switch mode, then create and set appropriate UI
        switchMode(SourcesMode(mode) {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
            viewFlipper.removeView(sourcePicker.view)
            createButton.setText(R.string.next_button)
            updateCreateButtonColor(true)
            switchMode(BoardMode())
            true
        })
        // The button starts grey, and the picker callback colours it once at least one source is
        // chosen.
        createButton.setText(R.string.create_button)
        updateCreateButtonColor(false)
        hideKeyboard(this)
    }

    private fun onExitRequested() {
        // Asks before closing if the button is enabled or a description has been typed; otherwise
        // the sheet closes at once.
        if (createButton.isEnabled || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }

    private fun showDiscardDialog() {
        AlertBuilder(this)
                .setTitleRes(R.string.discard_magazine_changes_title)
                .setMessage(R.string.discard_magazine_changes_message)
                .setPositiveButton(R.string.discard) { _, _ ->
                    finish()
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                }
                .show()
    }

    private fun showContentPicker(sourcePicker: SourcePicker) {
        // The handler receives the source picker and this activity. The built view becomes child
        // 2, matching CoverMode's pageIndex.
        val contentPicker = ContentPicker(this, null, true, SectionSelectedHandler(sourcePicker, this)).build()
        pendingView = contentPicker
        viewFlipper.addView(contentPicker)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
        updateCreateButtonColor(true)
        //Switch modes
        switchMode(CoverMode(mode) { restoreMode(); true })
    }

    /**
     * Removes the cover page and switches back to the mode stored in lastMode. The button colour
     * is recomputed from the picked sources because the cover page had forced it on.
     */
    private fun restoreMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
        pendingView?.let { viewFlipper.removeView(it) }
        pendingView = null
        mode.lastMode?.let { switchMode(it) }
        updateCreateButtonColor(sources.isNotEmpty())
    }

    private fun createBoard(title: String, description: String, sources: List<String>) {
        createButton.showLoading(getString(R.string.create_button_creating))
        // A blank description is sent as null. The loading state on the button is cleared after
        // either success or error, and errors end in a dialog instead of a crash.
        FlipboardManager.instance.services.contentApi.createBoard(title, if (description.isBlank()) null else description, sources)
                .observeOnMain()
                .flatMap { onBoardResponse(it) }
                .subscribeTo()
                .doAfterTerminate { onBoardCreateCancel() }
                .doOnError { onBoardCreateError(it) }
                .doOnNext { onBoardCreated(it) }
                .subscribe(EmptyObserver())
    }

    private fun onBoardResponse(response: BoardsResponse): Observable<BoardsResponse> {
        // Uses the first board in the response. An empty results list throws here and is handled
        // by the error branch.
        User2.BUS.post(BoardAction(FlipboardManager.instance.user, response.results.first().remoteid))
        return if (addToHome) {
            // When adding to home, the board is also added as a section, and the chain emits the
            // original response only after that request succeeds.
            SectionRequests.addSection(Section(response.results.first()), "board_creation").map { response.unwrapBoards(it) }
        } else {
            Observable.just(response)
        }
    }

    /**
     * Ignores the section response and returns the receiver, so the add-section call only delays
     * the emission.
     */
    private fun BoardsResponse.unwrapBoards(response: SectionResponse): BoardsResponse {
        return this
    }

    private fun onBoardCreateCancel() {
        createButton.hideLoading()
    }

    private fun onBoardCreateError(error: Throwable) {
        // The 0 marks a failed creation in the usage event; onBoardCreated sends 1.
        MagazineActions.submitMagazineUsage("bag_feed", 0, navFrom)
        // A BoardLimitException gets its own message; every other error shows the generic one.
        val msg: Int = when (error) {
            is BoardLimitException -> R.string.sections_limit_error
            else -> R.string.unknown_error_message
        }
        AlertDialogFragment().apply {
            setTitleRes(R.string.create_board_error)
            setMessageRes(msg)
        }.show(this@CreateCustomMagazineActivity, "error_creating_board")
        error.printStackTrace()
    }

    private fun onBoardCreated(boardsResponse: BoardsResponse) {
        // The result carries the new board id and the addToHome flag back to the caller of
        // startActivityForResult.
        val createdBoard = boardsResponse.results[0]
        MagazineActions.submitMagazineUsage("bag_feed", 1, navFrom, createdBoard)
        val intent = Intent().apply {
            putExtra("magazine_id", createdBoard.remoteid)
            putExtra("add_to_home", addToHome)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun createMagazine() {
        // Visibility follows the toggle at tap time, and the same value is passed on to the error
        // and success handlers for tracking.
        val visibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showLoading(getString(R.string.create_button_creating))
        FlipboardManager.instance.services.contentApi
                .createMagazine(titleView.text.toString(), descriptionView.text?.trimmed()?.toString(), visibility.key)
                .observeOnMain()
                .map { it.extractMagazine() }
                .flatMap { onMagazineResponse(it) }
                .subscribeTo()
                .doFinally { onMagazineCreateCancel() }
                .doOnError { onMagazineCreateError(visibility, it) }
                .doOnNext { onMagazineCreated(visibility, it) }
                .subscribe(EmptyObserver())
    }

    /**
     * A response without a magazine throws, so the chain routes to onMagazineCreateError and shows
     * the generic dialog.
     */
    private fun CreateMagazineResponse.extractMagazine(): Magazine =
            magazine ?: throw IllegalArgumentException("Server sent a null magazine")

    private fun onMagazineResponse(magazine: Magazine): Observable<Magazine> {
        // The magazine is saved on the user before the optional add-section request, so it is
        // stored even if that request later fails.
        FlipboardManager.instance.user.saveMagazine(magazine)
        return if (addToHome) {
            // The section's last argument marks it private when the magazine's visibility is
            // privateMagazine.
            SectionRequests.addSection(Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, magazine.magazineVisibility == MagazineVisibility.privateMagazine), "magazine_creation").map { magazine.unwrapMagazine(it) }
        } else {
            Observable.just(magazine)
        }
    }

    private fun Magazine.unwrapMagazine(response: SectionResponse): Magazine = this

    private fun onMagazineCreateCancel() {
        createButton.hideLoading()
    }

    private fun onMagazineCreateError(visibility: MagazineVisibility, error: Throwable) {
        MagazineActions.submitVisibilityEvent(visibility, 0, navFrom, null)
        AlertDialogFragment().apply {
            setTitleRes(R.string.create_board_error)
            setMessageRes(R.string.unknown_error_message)
        }.show(this@CreateCustomMagazineActivity, "error_creating_magazine")
        error.printStackTrace()
    }

    private fun onMagazineCreated(visibility: MagazineVisibility, magazine: Magazine) {
        // For a group magazine, an existing section for the id is reused, or one is built from the
        // magazine. A topic request is posted only when a non-blank rootTopicId was passed in,
        // with the intent's title.
        if (mode is GroupMagazineMode) {
            val user = FlipboardManager.instance.user
            val section = user.findSection(magazine.remoteid) ?: Section(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, magazine.isMagazineVisible.not())
            val topicId = rootTopicId
            if (topicId != null && !topicId.isBlank()) {
                User2.BUS.post(SectionTopicRequest(user, section, topicId, title))
            }
        }
        // The description length is null when the magazine has no description.
        MagazineActions.submitVisibilityEvent(visibility, 1, navFrom, magazine.description?.length, SnackbarHelper.remoteKey(magazine.remoteid), magazine.title)
        val intent = Intent().apply {
            putExtra("magazine_id", magazine.remoteid)
            putExtra("add_to_home", addToHome)
            // The group flag is added only for group magazines, so callers must treat a missing
            // extra as false.
            if (mode is GroupMagazineMode) {
                putExtra("magazine_was_group", true)
            }
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun switchMode(mode: Mode) {
        // When not moving forward, the back handler of the mode being left is dropped
        this.mode.apply {
            // When moving to the same or an earlier page, the outgoing mode's back listener is
            // removed. For example, SourcesMode (1) to BoardMode (0) removes it, while BoardMode
            // (0) to SourcesMode (1) removes nothing.
            if (pageIndex >= mode.pageIndex) onBackPressedListener?.let(::removeOnBackPressedListener)
        }
        privacyTextView.setText(when (mode) {
            is BoardMode -> R.string.private_magazine_hint
            else -> R.string.private_magazine_label
        })
        this.mode = mode
        // The flipper must already hold a child at this index, which is why the pickers are added
        // before their mode is switched in.
        viewFlipper.displayedChild = mode.pageIndex
        mode.onBackPressedListener?.let(::addOnBackPressedListener)
        // The toggle is hidden in board mode, and only its hint text is shown there.
        privacyToggle.visibility = when (mode) {
            is BoardMode -> View.INVISIBLE
            else -> View.VISIBLE
        }
        modeTextView.setText(when (mode) {
            is BoardMode -> R.string.create_custom_magazine_header2
            is GroupMagazineMode -> R.string.create_custom_magazine_header_group
            else -> R.string.create_custom_magazine_header
        })
    }

    /**
     * pageIndex is the flipper child the mode shows, and lastMode is where a back or cover action
     * returns to. The three base modes sit on page 0 and have no back listener.
     */
    sealed class Mode(val pageIndex: Int, val lastMode: Mode?, val onBackPressedListener: BackPressListener?) {
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        class SourcesMode(lastMode: Mode, onBackPressedListener: BackPressListener) : Mode(1, lastMode, onBackPressedListener)
        class CoverMode(lastMode: Mode, onBackPressedListener: BackPressListener) : Mode(2, lastMode, onBackPressedListener)
    }

    companion object {
        /**
         * Packs the extras that onCreate reads back under the same keys. The prefill title is
         * added only when non-null. Visibility defaults to public, so the toggle starts unchecked
         * unless the caller passes private or null.
         */
        fun start(
            activity: Activity, type: MagazineType, addToHome: Boolean, navFrom: String,
            requestCode: Int, rootTopicId: String? = null, title: String? = null,
            sectionId: String? = null, prefillTitle: String? = null,
            prefillVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            groupId: String? = null
        ) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                putExtra("extra_group_id", groupId)
                if (prefillTitle != null) {
                    putExtra("extra_prefill_title", prefillTitle)
                }
                if (prefillVisibility != null) {
                    putExtra("extra_prefill_magazine_visibility", prefillVisibility.key)

                }
            }
            activity.startActivityForResult(intent, requestCode)
            // The system transition is disabled because the sheet animates itself in
            // animateEntrance.
            activity.overridePendingTransition(0, 0)

        }
    }
}
