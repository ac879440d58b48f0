package app.viewhistory

import flipboard.activities.ActivityViewModel
import flipboard.gui.section.PageViewTracker
import flipboard.service.Section

import app.ui.SectionState

class SectionCarouselActivity : ActivityViewModel(), SectionState {

    override var initialized: Boolean = false

    override val sectionViewStates: MutableMap<Section, PageViewTracker> = mutableMapOf()
    override var name: String = "home_carousel"
        private set
    override var sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        private set
    override var sectionLabels: MutableMap<Section, String> = mutableMapOf()
        private set
}
