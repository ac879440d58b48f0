/*
 * Shows a local TV section feed chosen from a list of locations. onCreate loads the location
 * sections on an IO thread, then on the main thread fills the spinner, picks a default entry and
 * builds a SectionPageView for it. Until that happens feedPresenter is null, so lifecycle calls
 * check it, and resumePending keeps a resume that arrived too early. Picking another location
 * saves it and relaunches this activity with a flag that makes the new instance finish the others
 * shortly after it starts.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import app.ui.TvLocalLocations
import flipboard.gui.FollowButton
import flipboard.gui.ItemSelectedListenerAdapter
import flipboard.gui.bind
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import reactive.SimpleObserver
import util.getColorCompat
import util.observeOnMain
import util.subscribeOnIo
import app.cynono.SectionPageView

class FlipboardLocalTvActivity : LocalTvInjectableActivity() {

    /**
     * Set when onResume runs before the presenter exists; onSectionsLoaded then activates the
     * presenter and clears it. onPause clears it so that a screen which is paused again is not
     * activated.
     */
    private var resumePending: Boolean = false
    /**
     * Set in onStop and cleared in onStart after a refresh, so only a restart refreshes the feed,
     * not the first start.
     */
    private var stopped: Boolean = false

    private var feedPresenter: SectionPageView? = null

    private var currentSection: Section? = null
    private val contentView: ViewGroup by bind(R.id.local_tv_activity_content)

    private val loadingView: ProgressBar by bind(R.id.local_tv_activity_feed_loading)

    private val spinner: Spinner by bind(R.id.local_tv_spinner)

    private val locationSelectorContainer: View by bind(R.id.local_tv_activity_location_selector_container)

    private val backButton: View by bind(R.id.local_tv_activity_back_btn)

    private val followButton: FollowButton by bind(R.id.local_tv_activity_follow_btn)

    /**
     * Obtained through the activity's ViewModelProvider, so the same instance is returned for this
     * activity across configuration changes.
     */
    override val viewModel: SectionFeedViewModel by lazy(SectionFeedViewModelFactory(this))

    override val feedItems: List<FeedItem>?
        get() = feedPresenter?.getFeedItems()

    override val screenName: String get() {
        return "section"
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setImmersive(true)
        setContentView(R.layout.activity_local_tv)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(R.color.grey_700), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener { finish() }
        viewModel.setLastSource("flipboard_tv_home")
        // Sections are fetched on an IO thread and handled on the main thread, because both
        // handlers change views.
        TvLocalLocations.getLocalSections().subscribeOnIo().observeOnMain()
                .doOnNext { sections ->
                    onSectionsLoaded(b, sections)
                }
                .doOnError { onSectionsError(it) }
                .subscribe(SimpleObserver())
    }

    override fun onDestroy() {
        feedPresenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any load still running for the current section; currentSection stays null until
        // a section has been set up.
        FlipboardManager.instance.cancelSectionLoad(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        feedPresenter?.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        val presenter = feedPresenter
        if (presenter == null) {
            resumePending = true
        } else {
            presenter.setActive(true, true)
        }
    }

    override fun onStart() {

        super.onStart()
        val i = intent
        // Set by launch(); the other instances are finished 300 ms later rather than during
        // onStart, and FinishOtherSections then removes the extra so later onStart calls on this
        // instance skip it.
        if (i.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayed(300L, FinishOtherSections(i, this))
        }
        if (stopped) {
            feedPresenter?.refresh()
            stopped = false
        }
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    private fun onSectionsLoaded(b: Bundle?, sections: List<ValidSectionLink>) {
        loadingView.visibility = View.GONE

        // Order of preference is the proximity rank index, then the saved index, then 0; for
        // example a proximity rank of -1 and a saved index of 2 selects position 2.
        val defaultSelection = if (TvLocalLocations.getProximityRankIndex() > -1) {
            TvLocalLocations.getProximityRankIndex()
        } else if (TvLocalLocations.savedLocalIndex > -1) {
            TvLocalLocations.savedLocalIndex
        } else {
            0
        }

        // Fill in locations and use the selected one as active
        val adapter = ArrayAdapter<String>(
                this,
                R.layout.simple_spinner_item,
                sections.map { it.title }
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(defaultSelection)
        // initialPosition makes the callback for the preselected entry do nothing, so only a
        // different choice saves the location and relaunches.
        spinner.onItemSelectedListener = object : ItemSelectedListenerAdapter {
            private val initialPosition = defaultSelection

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position != initialPosition) {
                    // Saves the new index, then launches a fresh instance that loads the locations
                    // again; the flag on its intent finishes this one.
                    TvLocalLocations.saveLocalLocation(position)
                    launch(this@FlipboardLocalTvActivity, true)
                }
            }
        }
        locationSelectorContainer.visibility = View.VISIBLE

        // Finally, load the section feed itself
        val link = sections.getOrNull(defaultSelection)
        // getOrNull yields null when defaultSelection is past the end of the list, and also for an
        // empty list; then no follow target or presenter is set up, and the lifecycle hooks keep
        // doing nothing.
        if (link != null) {
            val section = FlipboardManager.instance.user
                    .getOrCreateSection(link.remoteId, null, link.title, link.service, null, false)
            val followButton = followButton
            followButton.setSection(section)
            followButton.setInverted(true)
            followButton.setFrom("flipboard_tv_home")
            val feedPresenter: SectionPageView = SectionPageView(this, viewModel, section, "flipboard_tv_home", false, false, hideActionBar = true)
            feedPresenter.onCreate(b)
            contentView.addView(feedPresenter.rootView)
            // Applies a resume that arrived while the sections were still loading.
            if (resumePending) {
                resumePending = false
                feedPresenter.setActive(true, true)
            }
            // The field is assigned only after setup, so until then the lifecycle hooks see null
            // and skip the presenter.
            this.feedPresenter = feedPresenter
            currentSection = section
        }
    }

    /**
     * On failure only the progress bar is hidden; the location selector is not made visible and no
     * feed is shown.
     */
    private fun onSectionsError(t: Throwable) {
        loadingView.visibility = View.GONE
    }

    companion object {

        /**
         * The intent always carries the flag that finishes other instances; with animate, the
         * transition is replaced by no animation (0, 0).
         */
        fun launch(activity: Activity, animate: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
                    .putExtra("should_finish_other_section_activities", true)
            activity.startActivity(intent)
            if (animate) {
                activity.overridePendingTransition(0,
                        0)
            }
        }
    }
}
