/*
 * Holds an item's serialized customizations: its title, text, render hints, franchise render hints
 * and an optional image string. The storyboard arrow hint stays enabled unless the data turns it
 * off.
 */
package flipboard.model

import json.SerializableBase

class FeedItemCustomizations(
        val title: String?,
        val text: String?,
        val itemRenderHints: CustomizationsRenderHints?,
        val storyboardArrowHintDisabled: Boolean = false,
        val franchise: FeedItemRenderHints?,
        val image: String? = null,
) : SerializableBase()

/** A storyboard's customizations ([Details]) are an item's customizations. */
typealias Customizations = FeedItemCustomizations
