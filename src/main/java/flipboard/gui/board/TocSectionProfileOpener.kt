/*
 * When invoked, routes a TocSection to its link through SectionLinkRouter and opens it from the
 * held context, tagged "profile".
 */
package flipboard.gui.board

import android.content.Context
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.TocSection

internal class TocSectionProfileOpener(private val context: Context) : (TocSection) -> Unit {
    override fun invoke(tileTocSection: TocSection) {
        SectionLinkRouter.fromTocSection(tileTocSection).open(
            context,
            "profile",
        )
    }
}
