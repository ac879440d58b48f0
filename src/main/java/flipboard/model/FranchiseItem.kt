/*
 * Models a "group" item that holds child items, an optional section link and display options such
 * as numbering and style. The group type decides whether the whole group is drawn as one card.
 * That choice is computed once, when the item is constructed.
 */
package flipboard.model

open class FranchiseItem<T>(
        core: ItemCore<T>,
        @get:JvmName("title") val title: String?,
        val items: List<ValidItem<T>>,
        val sectionLink: ValidSectionLink?,
        val numbered: Boolean,
        val description: String?,
        val style: String?,
        val preferredLayoutStyle: String?,
        // groupType tells what kind of group this is
        val groupType: String?
) : ValidItem<T>("group", core) {
    companion object {
        const val GROUP_TYPE_RECOMMENDED_TOPICS = "recommendedTopics"
        const val GROUP_TYPE_RECOMMENDED_MAGAZINES = "recommendedMagazines"

        private val singleItemGroupTypes = setOf(GROUP_TYPE_RECOMMENDED_TOPICS, GROUP_TYPE_RECOMMENDED_MAGAZINES)

        /**
         * Returns true only for the two recommended group types. Null or any other value gives
         * false, so "recommendedTopics" gives true and "topics" gives false.
         */
        fun showAsSingleItem(groupType: String?) = singleItemGroupTypes.contains(groupType)
    }

    /**
     * This group should be displayed as a single content card
     */
    val showAsSingleItem = showAsSingleItem(groupType)

    /**
     * Returns the title property. The property's getter is renamed title() for Java callers, so
     * this name does not clash with it.
     */
    fun getTitle(): String? = title
}
