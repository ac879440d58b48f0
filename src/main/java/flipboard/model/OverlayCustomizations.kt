package flipboard.model

import json.SerializableBase

/**
 * An overlay drawn over a storyboard page: its text or image and where it sits.
 */
class OverlayCustomizations : SerializableBase() {
    val type: String? = null
    val text: String? = null
    val image: Image? = null
    val frame: MutableList<Float>? = null
    /** The page of a multi-page item that the overlay is drawn on. */
    val targetMultipageIndex: Int = 0
    val fontWeight: String? = null
    val fontType: String? = null
    val fontSize: Float = 0f
    val lineHeightMultiple: Float = 1f
    /** The link that a tap on the overlay opens. */
    val clickOutURL: String? = null
    /** "top", "center" or "bottom". */
    val verticalAlignment: String? = null
    /** "left", "center" or "right". */
    val horizontalAlignment: String? = null
    /** Insets from the page's edges, in dp. */
    val leftInset: Float = 0f
    val rightInset: Float = 0f
    val topInset: Float = 0f
    val bottomInset: Float = 0f
    /** The size of the overlay's image, in dp; 0 for its own size. */
    val imageMaxWidth: Float = 0f
    val imageMaxHeight: Float = 0f
}
