/*
 * Serializable wrapper around a nullable list of Tracking records.
 */
package flipboard.model

import json.SerializableBase

class TrackingEvents(
    val Tracking: List<Tracking>?
) : SerializableBase()
