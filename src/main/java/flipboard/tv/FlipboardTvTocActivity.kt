/*
 * Shows a full-screen table of contents limited to TV sections, with search and editing hidden.
 * start passes a navigation source in the "extra_nav_from" extra; onCreate reads it, defaulting to
 * "unknown", and hands it to the presenter's show. The presenter and createViewModel share one
 * lazily obtained view model.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.ActivityViewModel
import flipboard.activities.BaseActivity
import flipboard.service.Section
import app.resources.DrawableResourceIds
import sections.SectionList
import toc.TocPresenter
import ui.SectionFilters
import util.ViewUtils

class FlipboardTvTocActivity : BaseActivity() {

    override val screenName: String get() {
        return "flipboard_tv_toc"
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    class TocViewModel : ActivityViewModel(), SectionList.TocView {
        override var sourceType: SectionList.SourceType = SectionList.SourceType.USER_DEFINED
        override var filterType: SectionList.FilterType = SectionList.FilterType.ALL
        override var loaded: Boolean = false
        override var title: CharSequence = ""
    }

    /**
     * Fetched once, on first use, so createViewModel and the presenter get the same instance.
     */
    private val tocViewModel: TocViewModel by lazy {
        ViewModelProvider(this).get(TocViewModel::class.java)
    }

    override fun createViewModel(): TocViewModel {
        return tocViewModel
    }

    val tocView: TocPresenter by lazy {
        // onClose finishes the activity, and sectionFilter keeps only the sections that
        // SectionFilters.isTvSection accepts.
        TocPresenter(this, tocViewModel, true, onClose = {
            finish()
        }, navigationIcon = ViewUtils.getDrawable(this, DrawableResourceIds.tocNavIcon),
                showSearchBar = false,
                showEditButton = false,
                fullScreen = true,
                sectionFilter = { section: Section ->
                    SectionFilters.isTvSection(section)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // First access to tocView builds the presenter here, before show is called.
        setContentView(tocView.view)

        val navFrom: String = intent.getStringExtra("extra_nav_from") ?: "unknown"

        tocView.show(null, navFrom)
    }
}
