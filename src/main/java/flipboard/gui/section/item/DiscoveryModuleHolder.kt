/*
 * Builds a discovery module's view from a layout chosen by display style, then forwards item calls
 * to the tile view found inside it. Construction inflates the layout without attaching it to the
 * parent, looks up the BaseTileView with the discovery module id and hands it the page view
 * tracker. setActive, getItem and bind delegate to that tile, while getView returns the inflated
 * root rather than the tile.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.PageViewTracker
import flipboard.gui.section.SectionTemplates
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section
import feed.FeedItemListener
import res.Ids
import res.Layouts

class DiscoveryModuleHolder(
	context: Context,
	parent: ViewGroup?,
	sectionViewUsageTracker: PageViewTracker?,
	pageTemplate: SectionPageTemplate?,
	discoveryModuleDisplayStyle: DiscoveryModuleStyle
) : AdItemHost, FeedItemListener {

	private val tileView: BaseTileView
	private val view: View

	override fun setClickListener(viewId: Int, onClickListener: View.OnClickListener) = Unit

	override fun canScroll(offset: Int) = false

	override fun setActive(active: Boolean) =
		tileView.setActive(active)

	override fun getItem(): FeedItem =
		tileView.getItem()

	override fun getView() = view

	override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
		tileView.bind(parentSection, section, item)
	}

	override fun isFullBleed() = false

	init {
		when (discoveryModuleDisplayStyle) {
			DiscoveryModuleStyle.CAROUSEL -> {
				// Carousels use the separate layout only when the page template equals the default
				// carousel template.
				val layout = if (pageTemplate == SectionTemplates.Default.carouselTemplate())
					Layouts.discoveryModCarouselForTemplate
				else
					Layouts.discoveryModCarousel
				view = LayoutInflater.from(context).inflate(layout, parent, false)

				// Each chosen layout must contain a BaseTileView with this id.
				tileView = view.findViewById(Ids.discoveryModuleView)
			}
			DiscoveryModuleStyle.GRID -> {
				view = LayoutInflater.from(context).inflate(Layouts.discoveryModGrid, parent, false)

				tileView = view.findViewById(Ids.discoveryModuleView)
			}
		}

		tileView.sectionViewUsageTracker = sectionViewUsageTracker
	}
}
