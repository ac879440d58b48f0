package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.Image

object ItemDisplayUtil {
    /** The image to show for [item]: its own available image, else the first one of its inline items. */
    @JvmStatic
    fun findImage(item: FeedItem): Image? =
        item.availableImage ?: item.inlineItems?.firstNotNullOfOrNull { it.availableImage }
}
