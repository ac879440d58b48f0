package app.ui

import flipboard.gui.section.PageViewTracker
import flipboard.service.Section

interface SectionState {
    val name: String
    val sectionStrings: Map<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val sectionStates: Map<Section, PageViewTracker>
    var isEnabled: Boolean
}
