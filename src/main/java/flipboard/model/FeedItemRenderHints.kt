package flipboard.model

import json.SerializableBase

/**
 * How a group (franchise) of items asks to be laid out, e.g. as a "carousel" or a "discoveryModule".
 */
class FeedItemRenderHints : SerializableBase() {
    var preferredLayoutStyle: String? = null
    var headerImage: Image? = null
}
