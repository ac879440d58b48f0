package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

class SectionImageItem(
        val title: String?,
        val description: String?,
        val service: String? = null,
        val image: Image? = null,
        val validImage: ValidImage? = null,
        val placeholderResId: Int,
        val clipRound: Boolean,
        val openItem: () -> Unit,
        val actionIconResId: Int = 0,
        val actionIconTintColorResId: Int = 0,
        val doAction: (() -> Unit)? = null
) : SectionItem(1)
