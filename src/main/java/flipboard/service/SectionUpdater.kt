package flipboard.service

import events.EditionChangedEvent
import flipboard.io.SectionRequests

/** Starts updates of sections' feeds from the server. */
object SectionUpdater {
    /**
     * Fetches [section]'s feed unless an update of it is already running and [force] is not set;
     * special feeds (NGL, bundles, videos) are asked for in their NGL form.
     */
    @JvmStatic
    fun updateFeed(section: Section, force: Boolean, isSpecialFeed: Boolean) {
        if (section.isInProgress && !force) return
        SectionRequests.fetchFeed(section, isSpecialFeed).subscribe(EditionChangedEvent())
    }
}
