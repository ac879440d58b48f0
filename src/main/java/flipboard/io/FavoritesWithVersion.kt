/*
 * Holds favourite and opted-out feed section lists, either possibly null, with a version number,
 * all fixed at construction.
 */
package flipboard.io

import flipboard.model.FeedSection
import json.SerializableBase

internal class FavoritesWithVersion : SerializableBase {
    val value: List<FeedSection>?
    val optOut: List<FeedSection>?
    val version: Int

    constructor(value: List<FeedSection>?, optOut: List<FeedSection>?, version: Int) {
        this.value = value
        this.optOut = optOut
        this.version = version
    }
}
