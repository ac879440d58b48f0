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
}
