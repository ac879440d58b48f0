/*
 * Holds a nullable string list under each named event, from first quartile through fullscreen.
 */
package flipboard.model

import json.SerializableBase

class Tracking(
    val firstQuartile: List<String>?,
    val thirdQuartile: List<String>?,
    val midpoint: List<String>?,
    val start: List<String>?,
    val complete: List<String>?,
    val pause: List<String>?,
    val fullscreen: List<String>?
) : SerializableBase()
