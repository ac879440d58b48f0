package sections

import app.resources.StringRes
import tile.ActionHandler.SectionKind

/**
 * The list of the user's sections shown by a table of contents.
 */
object SectionList {
    /** Which sections are listed: all, or those of one kind; [label] names it on the filter bar. */
    enum class FilterType(val kind: SectionKind?, val label: Int) {
        ALL(null, StringRes.toc_filter_all),
        TOPICS(SectionKind.TOPIC, StringRes.toc_filter_topics),
        MAGAZINES(SectionKind.MAGAZINE, StringRes.toc_filter_magazines),
        BOARDS(SectionKind.BOARD, StringRes.toc_filter_boards),
    }

    /** In which order the sections are listed. */
    enum class SourceType {
        /** The order the user arranged. */
        USER_DEFINED,
        /** By title. */
        TITLE,
    }

    /** The state of a table of contents, kept by its view model. */
    interface TocView {
        var loaded: Boolean
        var filterType: FilterType
        var sourceType: SourceType
        var title: CharSequence
    }
}
