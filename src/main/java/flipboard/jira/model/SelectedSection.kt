package flipboard.jira.model

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section
import k9.c_2
import persist.SerializableBase

data class SelectedSection(

    @c_2("toc_data")
    val tocSection: TocSection,

    val meta: Section.Meta,

    val sidebar: List<SidebarGroup>?,

    val items: List<FeedItem>

) : SerializableBase()
