/*
 * Storyboard metadata that can be turned into a bundle-type TocSection.
 */
package flipboard.model

import json.SerializableBase

class StoryboardMeta(
    val remoteid: String?,
    val details: Details?,
    val description: String?
) : SerializableBase() {

    /**
     * Returns null if the TocSection can't be constructed
     */
    fun toTocSection(): TocSection? {
        remoteid ?: return null
        return TocSection(remoteid, feedType = TocSection.TYPE_BUNDLE).apply {
            // Setting a non-null title here posts the new section to sectionTitleBus through the
            // title setter.
            title = details?.customizations?.title
            description = this@StoryboardMeta.description
            image = details?.customizations?.image?.let { Image(imageUrl = it) }
        }
    }
}
