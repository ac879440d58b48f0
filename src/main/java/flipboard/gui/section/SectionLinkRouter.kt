package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.SectionActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the section a link, item, remote id or deep link points to, creating the user's section for it if needed.
 */
class SectionLinkRouter private constructor(
    private val remoteId: String,
    private val feedType: String?,
    private val title: String?,
    private val service: String?,
    private val imageUrl: String?,
    private val isPrivate: Boolean = false
) {
    fun getSection(): Section = createSection(remoteId, feedType, title, service, imageUrl, isPrivate)

    @JvmOverloads
    fun open(
        context: Context,
        navFrom: String,
        navFromSection: Section? = null,
        navFromItem: FeedItem? = null,
        filter: UsageEvent.Filter? = null
    ) = start(context, navFrom, navFromSection, navFromItem, filter, false)

    /** Opens the section in place of the section screens already open. */
    fun navigate(context: Context, navFrom: String) = start(context, navFrom, null, null, null, true)

    /** Opens the section in a screen of its own, with the extras that [mockCarouselExtra] adds. */
    fun openNewIssue(context: Context, navFrom: String, mockCarouselExtra: (Intent) -> Unit) {
        val intent = SectionActivity.createIntent(context, getSection().getRemoteId(), navFrom, null, null, false, null)
        mockCarouselExtra(intent)
        context.startActivity(intent)
    }

    private fun start(context: Context, navFrom: String, navFromSection: Section?, navFromItem: FeedItem?,
                      filter: UsageEvent.Filter?, closeOtherSections: Boolean) {
        val section = getSection()
        context.startActivity(SectionActivity.createIntent(context, section.getRemoteId(), navFrom,
            navFromSection?.getRemoteId(), navFromItem?.id, closeOtherSections, filter))
    }

    companion object Builder {
        @JvmStatic
        fun create(link: ValidSectionLink) =
            SectionLinkRouter(link.remoteId, link.feedType, link.title, link.service, null, link.isPrivate)

        @JvmStatic
        fun create(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?) =
            SectionLinkRouter(remoteId, feedType, title, service, imageUrl)

        @JvmStatic
        fun createFromRemoteId(remoteId: String) = SectionLinkRouter(remoteId, null, null, null, null)

        @JvmStatic
        fun createFromLink(link: FeedSectionLink) =
            SectionLinkRouter(link.remoteid, link.feedType, link.title, link.service, link.getImage(), link._private)

        @JvmStatic
        fun createFromItem(item: FeedItem) =
            SectionLinkRouter(item.remoteid ?: item.id!!, item.feedType, item.title, item.service, item.image?.smallURL)

        @JvmStatic
        fun createFromSection(section: Section) = createFromRemoteId(section.getRemoteId())

        @JvmStatic
        fun fromTocSection(tocSection: TocSection) =
            SectionLinkRouter(tocSection.remoteid, tocSection.feedType, tocSection.title, tocSection.service, tocSection.imageUrl, tocSection._private)

        /** A deep link names its section in a "sectionId" query parameter or as its last path segment. */
        @JvmStatic
        fun fromUri(uri: Uri) = createFromRemoteId(uri.getQueryParameter("sectionId") ?: uri.lastPathSegment!!)

        /** A section made on the device with [items] already in it, in place of any the user had under [remoteId]. */
        @JvmStatic
        fun createSectionLink(remoteId: String, feedType: String?, title: String, sidebar: List<SidebarGroup>?,
                              items: List<FeedItem>): SectionLinkRouter {
            val user = FlipboardManager.instance.user
            val section = Section(remoteId, feedType, title, items, sidebar)
            if (user.getSection(remoteId) != null) user.updateSection(section) else user.addSection(section)
            return SectionLinkRouter(remoteId, feedType, title, null, null)
        }

        /** Returns the user's section with [remoteId], creating and adding it if missing. */
        @JvmStatic
        @JvmOverloads
        fun createSection(remoteId: String, feedType: String?, title: String?, service: String?,
                          imageUrl: String? = null, isPrivate: Boolean = false): Section {
            val user = FlipboardManager.instance.user
            return user.getSection(remoteId)
                ?: user.createSection(remoteId, feedType, title, service, imageUrl, isPrivate).also { user.addSection(it) }
        }
    }
}
