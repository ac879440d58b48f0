/*
 * Wraps a possibly null, mutable list of feed items.
 */
package flipboard.model

import json.SerializableBase

class FeedItemStream(val stream: MutableList<FeedItem>?)
    : SerializableBase()
