package flipboard.model

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * The VAST document of a video ad: its [ad], with the impression urls to fire when it plays.
 */
class Vast(val ad: Ad.VastAd?) {
    companion object {
        /** Reads the impression urls of a VAST xml document. */
        @JvmStatic
        fun parse(xml: String): Vast {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val impressions = ArrayList<String>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Impression") {
                    parser.nextText().trim().takeIf { it.isNotEmpty() }?.let { impressions.add(it) }
                }
            }
            return Vast(Ad.VastAd().apply { impression = impressions })
        }
    }
}
