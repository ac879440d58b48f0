/*
 * Parses a VAST xml string in one pass with Android's pull parser into a Vast holding a VastAd.
 * Impression urls go to one list. Each Linear tag starts a new Ad.Linear, wrapped in a creative,
 * and the MediaFile, Tracking, ClickThrough and ClickTracking tags after it go to that latest
 * Linear; such tags before any Linear are ignored.
 */
package flipboard.model

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * The VAST document of a video ad: its [ad], with the impression urls to fire when it plays and the
 * creatives (media files, tracking events and clicks) of its video.
 */
class Vast(val ad: Ad.VastAd?) {
    companion object {
        /** Reads the impression urls and the linear creatives of a VAST xml document. */
        @JvmStatic
        fun parse(xml: String): Vast {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val impressions = ArrayList<String>()
            val creatives = ArrayList<Ad.Creative>()
            var linear: Ad.Linear? = null
            // Only start tags matter; nextText consumes a tag's text up to its end tag.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "Impression" -> parser.nextText().trim().takeIf { it.isNotEmpty() }?.let { impressions.add(it) }
                    "Linear" -> linear = Ad.Linear().apply {
                        mediaFiles = ArrayList()
                        trackingEvents = LinkedHashMap()
                        clickTracking = ArrayList()
                        // The creative is listed when Linear starts, so it is kept even if no
                        // media file follows.
                        creatives.add(Ad.Creative().also { it.linear = this })
                    }
                    "MediaFile" -> linear?.let { current ->
                        val file = MediaFile().apply {
                            type = parser.getAttributeValue(null, "type")
                            // A missing or non-numeric attribute gives 0, e.g. width="640px" gives
                            // 0.
                            width = parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0
                            height = parser.getAttributeValue(null, "height")?.toIntOrNull() ?: 0
                            bitrate = parser.getAttributeValue(null, "bitrate")?.toIntOrNull() ?: 0
                            // Read last: nextText moves the parser past the start tag, whose
                            // attributes are then gone.
                            uri = parser.nextText().trim()
                        }
                        current.mediaFiles.add(file)
                    }
                    "Tracking" -> linear?.let { current ->
                        val event = parser.getAttributeValue(null, "event")
                        // The text is consumed either way; a Tracking tag with no event attribute
                        // or empty text is dropped.
                        parser.nextText().trim().takeIf { event != null && it.isNotEmpty() }?.let {
                            // Groups urls by event: two Tracking event="start" tags give "start"
                            // mapped to both urls, and events keep their first-seen order.
                            current.trackingEvents.getOrPut(event) { ArrayList() }.add(it)
                        }
                    }
                    "ClickThrough" -> linear?.let { it.clickThrough = parser.nextText().trim() }
                    "ClickTracking" -> linear?.let { current ->
                        parser.nextText().trim().takeIf { it.isNotEmpty() }?.let { current.clickTracking.add(it) }
                    }
                }
            }
            // The ad is never null here; with no Linear tag its creatives list is empty.
            return Vast(Ad.VastAd().apply {
                impression = impressions
                this.creatives = creatives
            })
        }
    }
}
