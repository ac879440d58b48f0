/*
 * Section predicate that accepts every section, whatever its state.
 */
package tile

import flipboard.service.Section

internal object AlwaysTrue : (Section) -> Boolean {
    override fun invoke(section: Section): Boolean = true
}
