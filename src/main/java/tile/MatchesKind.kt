/*
 * Accepts a section only when the handler reports its primary type as the configured kind.
 */
package tile

import flipboard.service.Section

internal class MatchesKind(
    private val kind: ActionHandler.SectionKind,
    private val handler: ActionHandler
) : (Section) -> Boolean {
    override fun invoke(section: Section): Boolean {
        return kind == handler.getPrimaryType(section)
    }
}
