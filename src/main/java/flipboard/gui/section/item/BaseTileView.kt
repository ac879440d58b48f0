/*
 * Base for tile item views built on ConstraintLayout. bind stores the item and section, then calls
 * the subclass's setupViews, which reads them from the protected fields. Tiles are never
 * full-bleed or scrollable, ignore click listeners and return the active flag unchanged. Calling
 * getItem before bind throws, because feedItem is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.section.PageViewTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import feed.FeedItemListener

abstract class BaseTileView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), AdItemHost, FeedItemListener {

	protected lateinit var feedItem: FeedItem

	protected var section: Section? = null

	override fun setClickListener(viewId: Int, onClickListener: View.OnClickListener) {
	}

	override fun canScroll(offset: Int): Boolean {
		return false
	}

	override fun setActive(active: Boolean) = active

	override fun getItem(): FeedItem {
		return feedItem
	}

	override fun getView(): View {
		return this
	}

	override fun bind(parentSection: Section?, section: Section?, item: FeedItem) {
		feedItem = item
		this.section = section
		setupViews()
	}

	override fun isFullBleed(): Boolean {
		return false
	}

	// Assigned from outside after construction, as DiscoveryModuleHolder does, and may stay null.
	var sectionViewUsageTracker: PageViewTracker? = null

	abstract fun setupViews()
}
