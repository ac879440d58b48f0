package app.settings2

import android.content.Intent

/**
 * Puts the mock home carousel flag on the intent being opened.
 */
internal class MockCarouselExtra(private val mockHomeCarousel: Boolean) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        // Writes the flag even when false, so the key is always present.
        intent.putExtra("mock_home_carousel", mockHomeCarousel)
    }
}
