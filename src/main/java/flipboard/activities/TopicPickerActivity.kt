/*
 * An onboarding screen that asks the user to pick at least three topics from a recommended list,
 * with login offered as an alternative path. On start it fetches recommended topics, and the
 * adapter shows a loading row, then the topic rows, or hides everything and offers a retry button
 * when loading fails. Tapping a topic tag toggles it in the view model's selectedTopics map, keyed
 * by remoteid, and every toggle refreshes the continue button. Rebinding a row reads the selected
 * set back from the view model. Continuing pushes the selection to AnalyticsTracker and then opens
 * either RecommendedFollowActivity or the tracker's next step.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes

import app.ui.logNonFatal

import com.flipboard.branch.BranchRepository

import com.flipboard.branch.BranchProperties

import events.EditionChangedEvent

import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.ToastUtil
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.board.TopicRowsModel
import flipboard.gui.board.TopicTagRowView
import flipboard.gui.section.CoverUtils
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import analytics.AnalyticsTracker
import login.LoginResult

import util.observeOnMain
import util.subscribeOnIo

import io.reactivex.rxjava3.core.Observable

import java.util.HashMap
import java.util.HashSet

open class TopicPickerActivity : TopicPickerInjectableActivity() {

    /**
     * Scoped to this activity through ViewModelProvider; createViewModel hands the base class this
     * same lazily created instance.
     */
    override val viewModel: TopicPickerViewModel by lazy {
        ViewModelProvider(this).get(TopicPickerViewModel::class.java)
    }
    private lateinit var topicPickerAdapter: TopicPickerAdapter
    private val loginButton: View by bindView(IdRes.topic_picker_login_button)
    private val continueButton: IconButton by bindView(IdRes.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(IdRes.topic_picker_legal_info)
    private val retryButton: View by bindView(IdRes.topic_picker_retry_button)
    private val accentColor: Int by bindColor(ColorRes.accent)
    private val enabledColor: Int by bindColor(ColorRes.button_enabled)
    private val disabledColor: Int by bindColor(ColorRes.button_disabled)
    /**
     * Subclasses override this; the value is sent with analytics events, the legal info setup, the
     * login flow and the main launch intent.
     */
    protected open val navFrom: String = "firstlaunch"
    /**
     * Resolved on first use, which is the enter event in onCreate, so it reflects whether the
     * Branch repository was initialized at that point.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchFirstLaunch) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
    }
    /**
     * One listener instance is shared by every topic tag view in every row holder.
     */
    private val onClickListener = View.OnClickListener { v -> onTopicTagClick(v) }

    override fun createViewModel(): TopicPickerViewModel = viewModel

    override val screenName: String get() = "topic_picker"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val analyticsTracker = AnalyticsTracker
        if (analyticsTracker.isResumable()) {
            analyticsTracker.resume(this, navFrom)
        }
        defaultLayoutEnabled = false

        setContentView(LayoutRes.activity_topic_picker)
        topicPickerAdapter = TopicPickerAdapter()
        findViewById<RecyclerView>(IdRes.topic_picker_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, RecyclerView.VERTICAL, false)
            adapter = topicPickerAdapter
        }
        // Called before any topics load, so the button starts disabled with the "select 3" text
        // unless the view model already holds selections.
        updateContinueButton()

        continueButton.setOnClickListener { v -> onSkipClick(v) }
        loginButton.setOnClickListener { v -> onLoginClick(v) }

        CoverUtils.setupLegalInfo(legalInfoTextView, navFrom)
        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so topics are fetched again each time the screen becomes visible,
        // not only on first creation.
        loadTopics(topicPickerAdapter, false)
    }

    /**
     * The tag is the TopicInfo set in bindRow. The view's selected state and the map entry are
     * flipped together, so the on-screen state and the saved selection stay in step.
     */
    private fun onTopicTagClick(view: View) {
        val topic: TopicInfo = view.tag as TopicInfo
        if (view.isSelected) {
            view.isSelected = false
            viewModel.selectedTopics.remove(topic.remoteid)
        } else {
            view.isSelected = true
            viewModel.selectedTopics[topic.remoteid] = topic
        }
        updateContinueButton()
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK clears the current task, so Back from the main screen
     * does not return here; new_user is the inverse of existingUser.
     */
    protected open fun launchMainActivity(existingUser: Boolean) {
        markFirstLaunchDone(existingUser)
        val intent = LaunchActivity.createIntent(this, navFrom)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("new_user", !existingUser)
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    /**
     * The request runs on the IO scheduler and its result is delivered on the main thread; only
     * the editorialResults list is passed on.
     */
    protected open fun getRecommendedTopics(): Observable<List<TopicInfo>> =
        FlipboardManager.instance.flapClient.client.recommendedBoards
            .subscribeOnIo()
            .observeOnMain()
            .map { it.editorialResults }

    /**
     * Three selections are required. With 0 selected the text asks for 3; with 1 selected it asks
     * for 3 - 1 = 2 more; at 3 or more the button becomes the enabled continue button.
     */
    private fun updateContinueButton() {
        with(continueButton) {
            when {
                viewModel.selectedTopics.size < 3 -> {
                    if (viewModel.selectedTopics.size == 0) {
                        setText(getString(StringRes.topic_picker_select_count, 3))
                    } else {
                        setText(getString(StringRes.topic_picker_select_more_count, Integer.valueOf(3 - viewModel.selectedTopics.size)))
                    }
                    setBackgroundTintColor(disabledColor)
                    isEnabled = false
                }
                else -> {
                    setText(StringRes.continue_button)
                    isEnabled = true
                    setBackgroundTintColor(enabledColor)
                }
            }
        }
    }

    /**
     * The selected topics are stored first, so either branch below sees them. Branch link data
     * with a followTarget sends the user to the follow screen; otherwise the tracker decides the
     * next step.
     */
    protected open fun completeSelection() {
        val analyticsTracker = AnalyticsTracker
        analyticsTracker.setSelectedTopics(viewModel.selectedTopics.values.toList())
        val branchData = viewModel.getBranchLinkData(this)
        if (branchData?.followTarget != null) {
            RecommendedFollowActivity.launch(this)
        } else {
            analyticsTracker.proceed(this)
        }
    }

    protected fun markFirstLaunchDone(existingUser: Boolean) {
        AnalyticsTracker.onFirstLaunchFinished(existingUser, navFrom)
    }

    /**
     * Attached to the continue button, which is enabled only with three or more selections, so in
     * practice this path runs with a full selection.
     */
    private fun onSkipClick(v: View?) {
        submitExitEvent(false)
        completeSelection()
    }

    /**
     * A failed or cancelled login does nothing, which leaves the user on the picker; the exit
     * event is submitted before the outcome is known.
     */
    private fun onLoginClick(v: View?) {
        submitExitEvent(true)
        AccountLoginActivity.startLogin(
            this,
            navFrom,
            fromOnboarding = true,
            returnResult = true,
            startWithSignUp = false,
            requestCode = 24242
        ) { loginResult: LoginResult ->
            if (loginResult.isSuccess) {
                launchMainActivity(true)
            }
        }
    }

    /**
     * number_items counts distinct topic ids that have been bound on screen. tap_count is the
     * current selection size, not the number of taps. success is always 1.
     */
    private fun submitExitEvent(existingUser: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.method, if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.number_items, Integer.valueOf(viewModel.seenTopicIds.size))
            set(UsageEvent.CommonEventData.tap_count, Integer.valueOf(viewModel.selectedTopics.size))
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.success, 1)
        }.submit()
    }

    /**
     * Switching back to main is repeated here so that overrides of getRecommendedTopics that skip
     * observeOnMain still touch views on the main thread. On error the retry button reloads with
     * isRetry true, which only changes the logged message.
     */
    private fun loadTopics(adapter: TopicPickerAdapter, isRetry: Boolean) {
        retryButton.visibility = View.GONE
        adapter.showLoading()
        getRecommendedTopics()
            .observeOnMain()
            .doOnNext { onTopicsLoaded(adapter, it) }
            .doOnError { throwable ->
                adapter.hideAll()
                ToastUtil.showError(this, getString(StringRes.topic_picker_load_error))
                logNonFatal(IllegalStateException(if (isRetry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker", throwable))
                retryButton.visibility = View.VISIBLE
                retryButton.setOnClickListener {
                    loadTopics(adapter, true)
                }
            }
            .subscribe(EditionChangedEvent())
    }

    private fun onTopicsLoaded(adapter: TopicPickerAdapter, topics: List<TopicInfo>) {
        // An empty result becomes null, and requireNotNull then throws inside doOnNext. RxJava
        // turns that into an error, so an empty list takes the same hide, toast and retry path as
        // a network failure.
        val mainListTopics = topics.takeIf { it.isNotEmpty() }?.toMutableList()
        requireNotNull(mainListTopics) { "No results for editorial boards in multi-topic picker" }

        // A topic from a Branch link is preselected and shown first.
        viewModel.getBranchTopic(this)?.let { branchTopic ->
            viewModel.selectedTopics[branchTopic.remoteid] = branchTopic
            // Removing any copy by remoteid before inserting at index 0 keeps the Branch topic in
            // the list exactly once. For example, [a, b, c] with Branch topic b becomes [b, a, c].
            mainListTopics.removeIf { topic -> isSameTopic(topic, branchTopic) }
            mainListTopics.add(0, branchTopic)
        }

        adapter.setTopics(mainListTopics)
        adapter.showTopicsList()
    }

    private fun isSameTopic(topic: TopicInfo, branchTopic: TopicInfo) = topic.remoteid == branchTopic.remoteid

    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Uses the same 4 that each row holder receives as maxTopicsPerRow.
         */
        private val boardRows = TopicRowsModel(this@TopicPickerActivity, 4)

        /**
         * Does not notify the RecyclerView by itself; onTopicsLoaded follows it with
         * showTopicsList, which calls notifyDataSetChanged.
         */
        fun setTopics(mainListTopics: List<TopicInfo>) {
            boardRows.setTopics(mainListTopics)
        }

        fun hideAll() {
            boardRows.setState(TopicRowsModel.State.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            boardRows.setState(TopicRowsModel.State.LOADING)
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            boardRows.setState(TopicRowsModel.State.TOPICS_LIST)
            notifyDataSetChanged()
        }

        /**
         * The rows depend on the state last set by hideAll, showLoading or showTopicsList.
         */
        override fun getItemCount(): Int = boardRows.rows.size

        override fun getItemViewType(position: Int): Int = boardRows.rows[position].viewType

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only topic rows carry data; status rows are shown as inflated.
            when (holder) {
                is TopicRowViewHolder -> holder.bindRow(boardRows.rows[position] as TopicRowsModel.Row.TopicRow)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            // View type 1 gets the inflated status row; every other type gets a topic row with
            // four tag slots.
            1 -> EmptyViewHolder(parent)
            else -> TopicRowViewHolder(4)
        }
    }

    private inner class TopicRowViewHolder(maxTopicsPerRow: Int) : RecyclerView.ViewHolder(TopicTagRowView(this@TopicPickerActivity, maxTopicsPerRow)) {
        /**
         * These tag views belong to the row view. The click listener and touch scaling are set
         * once per holder in init, not on every bind.
         */
        private val topicTagViews: List<TopicTagView> = (itemView as TopicTagRowView).topicTagViews

        init {
            topicTagViews.forEach { topicTagView ->
                topicTagView.setOnClickListener(onClickListener)
                topicTagView.setTouchScalingEnabled(true)
            }
        }

        /**
         * Slots past the row's topic count are cleared and hidden. For example, a row with 2
         * topics shows slots 0 and 1 and hides slots 2 and 3. Seen ids go into a set, so scrolling
         * a row back into view does not count it twice.
         */
        fun bindRow(rowRenderInfo: TopicRowsModel.Row.TopicRow) {
            val boardTitles: List<TopicInfo> = rowRenderInfo.topics
            topicTagViews.forEachIndexed { i, topicTagView ->
                if (i < boardTitles.size) {
                    boardTitles[i].apply {
                        viewModel.seenTopicIds.add(remoteid)
                        topicTagView.tag = this
                        topicTagView.setTopicText(title)
                        topicTagView.isSelected = viewModel.selectedTopics.containsKey(remoteid)
                        topicTagView.visibility = View.VISIBLE
                    }
                } else {
                    topicTagView.setText(null as String?)
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Wraps the status row layout; it needs no binding.
     */
    private class EmptyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.topic_picker_status_row, parent, false))

    /**
     * Holds the selection and the seen ids outside the views, so rebinding rows and submitting the
     * exit event read the same state.
     */
    class TopicPickerViewModel(private val branchRepository: BranchRepository) : ActivityViewModel() {
        val selectedTopics = HashMap<String, TopicInfo>()
        val seenTopicIds = HashSet<String>()

        val isBranchFirstLaunch: Boolean
            get() = branchRepository.isInitialized

        fun getBranchLinkData(context: Context): BranchProperties? = branchRepository.getStoredBranchProperties(context)

        /**
         * Returns null when no Branch properties are stored; otherwise it builds a topic from the
         * link's id and title.
         */
        fun getBranchTopic(context: Context): TopicInfo? {
            val branchLinkData = getBranchLinkData(context)

            return branchLinkData?.let {
                TopicInfo(it.topicId, it.topicTitle, true)
            }
        }
    }

    companion object {
        /**
         * Starts the picker with a plain intent that sets no flags or extras.
         */
        fun launch(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
