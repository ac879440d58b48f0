/*
 * Lists the fixed page templates a flipping section can use. Each has one area per entry in its
 * list of item kinds, and every area is given as x, y, width and height in fractions of the page.
 * getTemplatesForSize filters that list by each template's size bounds.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/** The page layouts a flipping section lays its items out in, and which of them fit a screen. */
object SectionTemplates {

    /**
     * Keeps the carousel template apart, so carouselTemplate and allTemplates return the same
     * instance.
     */
    object Default {
        private val carousel = SectionPageTemplate(
            "carousel", "One row of items across the page", listOf("carousel"),
            areas = listOf(Area(0f, 0f, 1f, 1f)))

        fun carouselTemplate(): SectionPageTemplate = carousel
    }

    /**
     * Only full_page and two_stacked may be the first page. The size bounds filter the others: a
     * page 400dp tall rules out one_over_two, which needs 480dp, and grid_four needs at least
     * 600x600dp. In one_over_two, Area(0.5f, 0.5f, 0.5f, 0.5f) is the bottom-right quarter.
     */
    val allTemplates: List<SectionPageTemplate> = listOf(
        SectionPageTemplate("full_page", "One item fills the page", listOf("any"),
            areas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true, fullBleedLandscape = true)),
            allowedAsFirstPage = true),
        SectionPageTemplate("two_stacked", "Two items, one above the other", listOf("any", "any"),
            areas = listOf(Area(0f, 0f, 1f, 0.5f), Area(0f, 0.5f, 1f, 0.5f)),
            allowedAsFirstPage = true),
        SectionPageTemplate("one_over_two", "A wide item over two side by side", listOf("image", "any", "any"),
            minHeightDp = 480,
            areas = listOf(Area(0f, 0f, 1f, 0.5f), Area(0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f))),
        SectionPageTemplate("grid_four", "Four items in a grid", listOf("any", "any", "any", "any"),
            minWidthDp = 600, minHeightDp = 600,
            areas = listOf(Area(0f, 0f, 0.5f, 0.5f), Area(0.5f, 0f, 0.5f, 0.5f),
                Area(0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f))),
        Default.carouselTemplate())

    /** The templates a page of [widthDp] x [heightDp] can be laid out in. */
    fun getTemplatesForSize(widthDp: Int, heightDp: Int): List<SectionPageTemplate> =
        allTemplates.filter { widthDp in it.minWidthDp..it.maxWidthDp && heightDp in it.minHeightDp..it.maxHeightDp }
}
