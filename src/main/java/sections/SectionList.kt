package sections

/**
 * The list of the user's sections shown by a table of contents.
 */
object SectionList {
    /** Which sections are listed. */
    enum class FilterType {
        ALL,
    }

    /** In which order the sections are listed. */
    enum class SourceType {
        /** The order the user arranged. */
        USER_DEFINED,
    }

    /** The state of a table of contents, kept by its view model. */
    interface TocView {
        var loaded: Boolean
        var filterType: FilterType
        var sourceType: SourceType
        var title: CharSequence
    }
}
