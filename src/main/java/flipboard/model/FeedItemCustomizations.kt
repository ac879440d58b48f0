package flipboard.model

import json.SerializableBase

class FeedItemCustomizations(
        val title: String?,
        val text: String?,
        val itemRenderHints: CustomizationsRenderHints?,
        val storyboardArrowHintDisabled: Boolean = false,
        val franchise: FeedItemRenderHints?,
) : SerializableBase()
