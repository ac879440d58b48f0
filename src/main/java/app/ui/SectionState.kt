package app.ui

import flipboard.gui.section.PageViewTracker
import flipboard.service.Section

interface SectionState {
    val name: String
    /** Where the user came from to these sections. */
    val navFrom: String
    /**
     * Per-section data keyed by Section. Strings and flags are mutable; sectionStates is
     * read-only.
     */
    val sectionStrings: MutableMap<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val sectionStates: Map<Section, PageViewTracker>
    var isEnabled: Boolean
    /** The preselected item of the screen was opened. */
    var preselectedItemOpened: Boolean
}
