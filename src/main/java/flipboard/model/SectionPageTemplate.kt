/*
 * Describes a page layout as item areas with size limits and first-page rules. getAreas picks the
 * list for the orientation, and each Area swaps axes in landscape unless it is flagged as a
 * landscape area.
 */
package flipboard.model

class SectionPageTemplate(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val maxFrequency: Float = 0f,
    areas: List<Area>,
    areasLandscape: List<Area>? = null,
    allowedAsFirstPage: Boolean = false,
    allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false,
    val allowOverlayLogo: Boolean = false) {

    class Area(
        /**
         * Portrait coordinates
         */
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false) {

        /**
         * In landscape a non-landscape area swaps x with y and width with height, e.g. x=0.1,
         * y=0.2, width=0.5, height=0.3 gives getX 0.2 and getWidth 0.3.
         */
        fun getX(portrait: Boolean): Float = if (portrait || landscapeArea) x else y

        fun getY(portrait: Boolean): Float = if (portrait || landscapeArea) y else x

        fun getWidth(portrait: Boolean): Float = if (portrait || landscapeArea) width else height

        fun getHeight(portrait: Boolean): Float = if (portrait || landscapeArea) height else width
    }

    val areas = areas

    /**
     * Counts the portrait areas, even when a separate landscape list exists.
     */
    val numberOfItems: Int
        get() = areas.size

    val areasLandscape = areasLandscape

    val allowedAsFirstPage = allowedAsFirstPage

    val allowedAsFirstPageForPriorityOrdered = allowedAsFirstPageForPriorityOrdered

    fun getAreas(portrait: Boolean): List<SectionPageTemplate.Area> {
        if (!portrait && areasLandscape != null) {
            return areasLandscape
        }
        return areas
    }

    fun isAllowedAsFirstPage(isPriorityOrdered: Boolean): Boolean {
        // Parsed as (allowedAsFirstPage && !isPriorityOrdered) ||
        // allowedAsFirstPageForPriorityOrdered, so the second flag allows the page in both
        // orderings.
        return allowedAsFirstPage && !isPriorityOrdered || allowedAsFirstPageForPriorityOrdered
    }
}
