/*
 * Shows the content guide as a bold title above a horizontal pager of groups, with the title
 * following the group id of the selected page. The view is built once, when the presenter is
 * created. Each onEnter fetches the guide and handles the result on the main thread. onExit
 * disposes that fetch.
 */
package flipboard.gui

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import flipboard.activities.FlipboardActivity
import flipboard.service.ContentGuideStore
import io.reactivex.rxjava3.disposables.Disposable
import resources.R
import util.observeOnMain

/**
 * The explore page of the home screen (the second page, [flipboard.gui.board.HomeCarouselActivity.Action.ContentGuideTarget]):
 * the content guide of the reader's edition from the server, a page per group, opened on [targetGroupId] when given.
 */
class ExplorePresenter(private val activity: FlipboardActivity, var targetGroupId: String?) : CardPresenter {
    private val adapter = ContentGuideAdapter(activity)
    private val titleView = TextView(activity).apply {
        setPadding(24, 24, 24, 12)
        setTypeface(typeface, Typeface.BOLD)
    }
    private val pager = ViewPager2(activity).apply {
        adapter = this@ExplorePresenter.adapter
        registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Runs whenever the selected page changes, so the title always names the group on
                // screen.
                titleView.text = this@ExplorePresenter.adapter.getGroupId(position)
            }
        })
    }
    private var load: Disposable? = null

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(titleView)
        addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun onEnter(sectionId: String?, source: String?) {
        load = ContentGuideStore.fetchContentGuide().observeOnMain().subscribe({ result ->
            val guide = result.value
            // A missing guide and a failed fetch both end in the same unavailable message.
            if (guide == null) {
                titleView.setText(R.string.content_guide_unavailable)
            } else {
                adapter.updateGroups(guide.sections)
                // With no target, or a group the guide lacks, this is -1 and the pager stays where
                // it is.
                val target = targetGroupId?.let { adapter.indexOfGroup(it) } ?: -1
                // The target is used once, so a later onEnter does not jump back to it.
                targetGroupId = null
                if (target >= 0) pager.setCurrentItem(target, false)
                // Sets the title directly because the callback fires only when the selection
                // changes. The check skips an empty guide, where there is no page to name.
                if (adapter.itemCount > 0) titleView.text = adapter.getGroupId(pager.currentItem)
            }
        }, { titleView.setText(R.string.content_guide_unavailable) })
    }

    override fun onExit() {
        // Disposing stops a guide that arrives after exit from updating the view.
        load?.dispose()
        load = null
    }
}
