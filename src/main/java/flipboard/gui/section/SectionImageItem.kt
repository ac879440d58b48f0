/*
 * Section list entry of view type 1 holding texts, an optional image and icon, and a required
 * click handler, plus an optional action icon whose click handler may be null.
 */
package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

class SectionImageItem(
        val title: String?,
        val description: String?,
        val service: String? = null,
        val image: Image? = null,
        val iconImage: ValidImage? = null,
        val placeholderResId: Int,
        val fitIcon: Boolean,
        val onClick: () -> Unit,
        val actionIconResId: Int = 0,
        val actionTintResId: Int = 0,
        val onActionClick: (() -> Unit)? = null
) : SectionItem(1)
