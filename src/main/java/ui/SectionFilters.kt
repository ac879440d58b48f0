package ui

import flipboard.service.Section

/** Which of the user's sections a list shows. */
object SectionFilters {
    /** Flipboard TV's sections: the video sections. */
    fun isTvSection(section: Section): Boolean = section.isVideoSection
}
