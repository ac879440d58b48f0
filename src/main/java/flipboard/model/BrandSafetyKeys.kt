package flipboard.model

import json.SerializableBase

/**
 * The brand safety targeting of the content next to an ad.
 */
class BrandSafetyKeys(
    val brandSafetyTags: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val adjacentTopics: List<String> = emptyList(),
    val contentUrls: List<String> = emptyList(),
    // The url of the content next to the ad
    val turl: String? = null,
    val isFirstAdjacentItemClean: Boolean? = null,
) : SerializableBase() {

    val tags: List<String> get() = brandSafetyTags
    val targetUrl: String? get() = turl
    val firstAdjacentItemClean: Boolean? get() = isFirstAdjacentItemClean
}
