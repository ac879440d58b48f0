package sectionfilter

/**
 * Filtering and ordering of a screen's list of sections.
 */
object SectionFilter {
    /** Which sections are listed. */
    enum class Filter {
        ALL,
    }

    /** In which order the sections are listed. */
    enum class SortMode {
        /** The order the user arranged. */
        USER_DEFINED,
    }

    /** The filter's state, kept by the screen's view model. */
    interface State {
        var isEnabled: Boolean
        var isDismissed: Boolean
        var filter: Filter
        var query: CharSequence
        var sortMode: SortMode
    }
}
