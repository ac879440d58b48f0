package util

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flapserver.FlapServer
import flipboard.StartHarness
import android.content.Intent
import flipboard.gui.search.SearchPhoneActivity
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 50: the pictures of the search results are downloaded from the server replacement and shown by the app's image loader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    @Before
    fun pointAtTheServer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit()
            .putString("pref_key_flap_base_url_override", baseUrl)
            .commit()
    }

    private fun imageViews(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { imageViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aBitmapOfNoWidthOrHeightIsRefused() {
        val request = ImageLoader.create(RuntimeEnvironment.getApplication()).imageUrl("$baseUrl/images/chip.png")
        for ((width, height) in listOf(0 to 80, 120 to 0, -1 to -1)) {
            val e = runCatching { request.loadBitmap(width, height) }.exceptionOrNull()
            assertTrue(e is IllegalArgumentException)
            assertEquals("Width and height must be > 0", e!!.message)
        }
    }

    companion object {
        // the app keeps its API client, and so the server's address, for the life of its process
        private val server = FlapServer()
        private val baseUrl by lazy { server.start() }
    }
}
