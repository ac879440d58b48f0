package flipboard.service

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cynono.AdItem
import app.cynono.AdSafeItem
import app.cynono.NativeAdItem
import app.cynono.SectionFeedAdapter
import app.di.FlipboardApplication
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flapserver.FlapServer
import flapserver.FlintServer
import flipboard.StartHarness
import flipboard.activities.SectionActivity
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.Path

/**
 * The app for the ad tests, started with the settings of the two server replacements in place (as on a device
 * where they were set before): Flap with two long sections, Technology (which Flint has ads for) and Travel
 * (which it has none for), ads paced every three items; Flint with its own inventory.
 */
class FlintTestApp : FlipboardApplication() {
    /**
     * The overrides are committed before super.onCreate() so the app's own start reads the server
     * replacements.
     */
    override fun onCreate() {
        getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", flapUrl)
            .putString("pref_key_flint_base_url_override", flintUrl)
            .putLong("first_launch_time", 1L)
            .commit()
        super.onCreate()
    }

    companion object {
        const val TECHNOLOGY = "flipboard/topic%2Ftechnology"
        const val TRAVEL = "flipboard/topic%2Ftravel"
        /**
         * Both servers start when the companion is first touched, here from onCreate(), and serve
         * every test in the process.
         */
        val flap = FlapServer(seed())
        val flint = FlintServer()
        val flapUrl: String = flap.start()
        val flintUrl: String = flint.start()

        private fun seed(): JsonObject {
            // The seed path is relative to the working directory of the test run.
            val seed = JsonParser.parseString(Files.readString(Path.of("stubs", "flapserver", "seed.json"))).asJsonObject
            for (section in seed.getAsJsonArray("sections").map { it.asJsonObject }) {
                val name = section["title"].asString
                // Only Technology and Travel get items.
                if (section["remoteid"].asString !in listOf(TECHNOLOGY, TRAVEL)) continue
                val ids = JsonArray()
                // Twelve posts per section, with ids "<title>-1" to "<title>-12" and dateCreated
                // rising by one with each.
                for (i in 1..12) {
                    seed.getAsJsonArray("items").add(JsonObject().apply {
                        addProperty("id", "$name-$i"); addProperty("type", "post"); addProperty("service", "flipboard")
                        addProperty("title", "$name story $i"); addProperty("sourceURL", "https://news.example/$name/$i")
                        addProperty("dateCreated", 1700000000 + i)
                    })
                    ids.add("$name-$i")
                }
                section.add("items", ids)
            }
            seed.getAsJsonObject("static").add("services.json", JsonArray())
            seed.getAsJsonObject("static").add("config.json", JsonObject().apply {
                // adPacingNGL 3 is the spacing the ad tests check: at least three items between
                // ads.
                addProperty("adPacingNGL", 3); addProperty("adPrepNGL", 1)
            })
            return seed
        }

        /** Opens the section's feed as the app does, scrolls it to its end and returns the feed's list. */
        fun openAndScroll(remoteId: String): RecyclerView {
            val activity = StartHarness.launch(Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java)
                .putExtra("extra_section_id", remoteId).putExtra("extra_nav_from", "test"))
            val list = find(activity.window.decorView)!!
            // Eight scrolls of 500 px, settling 1 s each, so the feed loads its items and ad
            // requests.
            repeat(8) {
                list.scrollBy(0, 500)
                StartHarness.settle(1000)
            }
            return list
        }

        /** The feed's rows: "ad: <title>" for an ad, "item" for a content row, "" for the others. */
        fun rows(list: RecyclerView): List<String> = (list.adapter as SectionFeedAdapter).items.map {
            when (it) {
                is NativeAdItem -> "ad: " + (it.adItemData.ad.item?.refersTo ?: it.adItemData.ad.item)?.title
                is AdItem<*> -> "ad: " + it.adItemData.ad.ad_type
                is AdSafeItem -> "item"
                else -> ""
            }
        }.filter { it.isNotEmpty() }

        private fun find(view: View): RecyclerView? = when (view) {
            is RecyclerView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
    }
}
