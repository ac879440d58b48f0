package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.Section

/**
 * The items laid out together on one page of a flipping section, with the page's [template] (one area per item,
 * one under the other unless given), the [pagebox] shown on it and the franchise (group) its items come from.
 */
class Group(val items: List<FeedItem>, val template: SectionPageTemplate = stackedTemplate(items.size)) {

    enum class PageType { ITEMS, AD }

    /** The group item (franchise) that the page's items were expanded from: its title heads the page. */
    class FranchiseMeta(val title: String?, val item: FeedItem)

    /** A page of its own for a lone item: no header over it. */
    var hideHeader = false

    var pagebox: SidebarGroup? = null

    val isPageboxUsed: Boolean get() = pagebox != null

    val pageType: PageType get() = if (items.size == 1 && items[0].flintAd != null) PageType.AD else PageType.ITEMS

    val franchiseMeta: FranchiseMeta?
        get() = items.firstOrNull()?.parentGroup?.let { FranchiseMeta(it.title, it) }

    /** The verification scripts of the page's ad, for its open measurement session. */
    val openMeasurementVerification: List<Map<String, Any>>?
        get() = if (pageType == PageType.AD) items[0].flintAd?.vendor_verification_scripts?.map { script -> script.mapValues { it.value as Any } } else null

    companion object {
        /** [count] areas across the page, one under the other. */
        fun stackedTemplate(count: Int): SectionPageTemplate {
            val n = maxOf(count, 1)
            return SectionPageTemplate("stacked_$n", "$n items, one under the other", List(n) { "any" },
                areas = List(n) { SectionPageTemplate.Area(0f, it.toFloat() / n, 1f, 1f / n) })
        }

        /**
         * How well [item] fits [area] of a page [availableWidth] x [availableHeight] px: the area's size in px,
         * halved for a text item in an area wider than tall, doubled for an image item; [why] says which applied.
         */
        fun computeScore(availableWidth: Int, availableHeight: Int, area: SectionPageTemplate.Area, section: Section,
                         item: FeedItem, portrait: Boolean, why: StringBuilder): Float {
            val width = availableWidth * area.getWidth(portrait)
            val height = availableHeight * area.getHeight(portrait)
            var score = width * height
            if (item.isImage || item.isVideo) {
                score *= 2
                why.append("image ")
            } else if (width > height) {
                score /= 2
                why.append("wide text ")
            }
            if (section.meta.numbered) why.append("numbered ")
            return score
        }
    }
}
