/*
 * Maps a SidebarGroup to a lazy sequence over its renderHints.
 */
package flipboard.service

import flipboard.model.SidebarGroup

internal object SectionRenderHints : (SidebarGroup) -> Sequence<SidebarGroup.RenderHints> {
    override fun invoke(it: SidebarGroup) = it.renderHints.asSequence()
}
