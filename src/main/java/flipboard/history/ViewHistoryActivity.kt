/*
 * Shows the view-history screen by handing layout and behaviour to a presenter. `onCreate` builds
 * the presenter from the helper's view-history section, the lazily obtained view model and the
 * navigation source that `start` puts in the intent. The resume and pause callbacks mark it active
 * or inactive, and back presses close the screen only while no search is active.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.BaseActivity
import app.viewhistory.SectionCarouselActivity
import app.viewhistory.ViewHistoryHelper
import app.viewhistory.ViewHistoryPresenter

class ViewHistoryActivity : BaseActivity() {
    override val viewModel: SectionCarouselActivity by lazy {
        ViewModelProvider(this).get(SectionCarouselActivity::class.java)
    }

    /**
     * Assigned in `onCreate`, so the back, pause, resume and destroy callbacks all depend on
     * `onCreate` having run first.
     */
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    override fun createViewModel(): SectionCarouselActivity = viewModel

    override val screenName: String? get() = "view_history"

    /**
     * While a search is active the press is swallowed here and the activity stays open.
     */
    override fun onBackPressed() {
        if (!viewHistoryPresenter.isSearchActive()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent that lacks the extra, such as one not built by `start`, is reported as
        // "unknown".
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)
        isBottomSheetEnabled = true
        setContentView(viewHistoryPresenter.rootView)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.setActive(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setActive(true, true)
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            context.startActivity(Intent(context, ViewHistoryActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
            })
        }
    }
}
