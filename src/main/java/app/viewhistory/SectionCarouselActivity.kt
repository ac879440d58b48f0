/*
 * Keeps per-Section carousel state for an activity view model in three maps (trackers, flags and
 * strings), all starting empty.
 */
package app.viewhistory

import flipboard.activities.ActivityViewModel
import flipboard.gui.section.PageViewTracker
import flipboard.service.Section

import app.ui.SectionState

class SectionCarouselActivity : ActivityViewModel(), SectionState {

    var initialized: Boolean = false
    override var isEnabled: Boolean = true

    override val sectionStates: MutableMap<Section, PageViewTracker> = mutableMapOf()
    override var name: String = "home_carousel"
        private set
    /**
     * The private setter stops outside code from replacing the map, but callers can still edit its
     * entries through MutableMap.
     */
    override var sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        private set
    override var sectionStrings: MutableMap<Section, String> = mutableMapOf()
        private set
}
