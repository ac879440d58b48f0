package common

import flipboard.service.Section

object SectionTypeUtil {
    /** The app's own feeds (cover stories and the other auth/flipboard feeds that aren't magazines or profiles). */
    @JvmStatic
    fun isSpecialSection(section: Section): Boolean =
        section.isCoverStories() || (section.remoteId.startsWith("auth/flipboard/") && !section.isMagazine && !section.isProfile)
}
