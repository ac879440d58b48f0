package util

import flipboard.service.Section

object SectionRules {
    /** Cover stories are always the first page of the home, so they can't be added again. */
    @JvmStatic
    fun cannotAddToHome(section: Section): Boolean = section.isCoverStories()
}
