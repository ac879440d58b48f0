/*
 * Pairs an item's url and id with its customizations.
 */
package flipboard.model

import json.SerializableBase

class FeedItemCustomizer(
        var url: String?,
        val id: String?,
        val customizations: FeedItemCustomizations?
) : SerializableBase()
