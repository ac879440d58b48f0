package flipboard.gui.board

import flipboard.model.Ad
import app.ui.Logger
import flipboard.service.AdTracker

/**
 * Brand safety of the ads placed in a feed: a brand safety ad may only be shown next to content
 * that was checked for it.
 */
object BrandSafety {
    private val log = Logger.create("brand_safety")

    /** Is [ad] an ad that must be placed next to brand safe content? */
    fun isBrandSafe(ad: Ad): Boolean = ad.item?.isBrandSafetyAd == true

    /** Notes that a brand safety ad replaced the ad shown at its position. */
    fun recordAd(adItemData: AdTracker.AdItemData) {
        log.d("brand safety ad placed at ${adItemData.ad.position}")
    }
}

/** The brand safety data of the items around the next ad slot. */
data class BrandSafetyResult(
    val itemIds: Set<String>,
    val serviceIds: Set<String>,
    val assetIds: Set<String>,
    val urls: Set<String>,
    val firstItemText: String?,
    val firstItemFlag: Boolean?,
)

typealias BrandSafetyTargetingKeys = flipboard.model.BrandSafetyKeys

/** How keywords are taken out of an item's title. */
object BrandSafetyKeywordExtractor {
    /** Splits a title into words. */
    val splitRegex = Regex("\\s+")

    /** What is removed from a word: anything but letters and digits. */
    val cleanupRegex = Regex("[^\\p{L}\\p{N}]")
}
