package util

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flapserver.FlapServer
import flipboard.StartHarness
import android.content.Intent
import flipboard.activities.ImagePopupActivity
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Looper
import flipboard.ServerApp
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The pictures of the search results are downloaded from the server replacement and shown by the app's image loader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ImageLoaderTest.App::class)
class ImageLoaderTest {
    class App : ServerApp({ baseUrl })
    private fun imageViews(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { imageViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aBitmapOfNoWidthOrHeightIsRefused() {
        val request = ImageLoader.create(RuntimeEnvironment.getApplication()).imageUrl("$baseUrl/images/chip.png")
        // Zero width, zero height, and both negative: each is refused with the same message.
        for ((width, height) in listOf(0 to 80, 120 to 0, -1 to -1)) {
            val e = runCatching { request.loadBitmap(width, height) }.exceptionOrNull()
            assertTrue(e is IllegalArgumentException)
            assertEquals("Width and height must be > 0", e!!.message)
        }
    }

    /**
     * Picasso hands a finished picture to the main thread after a 200 ms delay on its dispatcher's thread, which
     * Robolectric's paused clock never reaches while the main looper only idles: the clock is moved on here.
     */
    @Test
    fun anArticlesPictureFromTheServerIsShownInItsView() {
        val intent = ImagePopupActivity.createIntent(RuntimeEnvironment.getApplication(), "$baseUrl/images/chip.png",
            "https://news.example/tech/chip", Rect(0, 0, 120, 80), Color.DKGRAY)
        val screen = StartHarness.start(ImagePopupActivity::class.java as Class<Activity>, intent)
        val view = imageViews(screen.window.decorView).single()
        // At most 40 rounds: 40 × 250 ms = 10 s on the paused clock, and about 2 s of real time
        // for Picasso's threads.
        for (i in 0 until 40) {
            if (view.drawable != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
        // If no picture arrived, the drawable is still null and this cast throws.
        val shown = (view.drawable as BitmapDrawable).bitmap
        val served = BitmapFactory.decodeFile("stubs/flapserver/images/chip.png")
        val (a, b) = shown.getPixel(shown.width / 2, shown.height / 2) to served.getPixel(served.width / 2, served.height / 2)
        // Shifts 16, 8 and 0 take the red, green and blue bytes of an ARGB int; for example,
        // 0xFF336699 gives 0x33, 0x66 and 0x99. Each channel may differ by up to 11, and alpha is
        // not compared.
        for (shift in listOf(16, 8, 0)) assertTrue(Math.abs((a shr shift and 255) - (b shr shift and 255)) < 12)
    }

    companion object {
        // the app keeps its API client, and so the server's address, for the life of its process
        private val server = FlapServer()
        private val baseUrl by lazy { server.start() }
    }
}
