/*
 * Keeps sections whose display title contains the query, ignoring case. A null title never
 * matches.
 */
package tile

import flipboard.service.Section

internal class TitleContainsFilter(private val query: CharSequence) : (Section) -> Boolean {
    override fun invoke(section: Section): Boolean = section.displayTitle?.contains(query, ignoreCase = true) == true
}
