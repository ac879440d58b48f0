/*
 * Bundles a section's TOC data, read from the JSON key toc_data, with its meta, optional sidebar
 * groups and feed items in one serializable object.
 */
package flipboard.jira.model

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section
import com.google.gson.annotations.SerializedName
import json.SerializableBase

data class SelectedSection(

    @SerializedName("toc_data")
    val tocSection: TocSection,

    val meta: Section.Meta,

    val sidebar: List<SidebarGroup>?,

    val items: List<FeedItem>

) : SerializableBase()
