/*
 * Builds the FlippingConfig for the flip hint from the shared FlipboardManager. It fills text
 * colour, titles, arrows, text size, typeface and theme from app resources.
 */
package flipboard.gui

import flipboard.app.flipping.FlippingContainer.FlippingConfig
import flipboard.service.FlipboardManager
import resources.R
import util.ViewUtils

object FlipConfigFactory {

    fun buildFlipConfig(): FlippingConfig {
        // Each call reads resources afresh, so every config reflects the app's state at build
        // time.
        val manager = FlipboardManager.Companion.getInstance()

        val flippingConfig = FlippingConfig()

        flippingConfig.textColor = ViewUtils.getColor(manager.appContext, R.color.flip_hint_text)
        flippingConfig.topTitle = manager.appContext.getString(R.string.flip_hint_top_title)
        flippingConfig.topSubtitle = manager.appContext.getString(R.string.flip_hint_top_subtitle)

        flippingConfig.topArrow = ViewUtils.getDrawable(manager.appContext, R.drawable.flip_hint_arrow_up)
        flippingConfig.bottomArrow = ViewUtils.getDrawable(manager.appContext, R.drawable.flip_hint_arrow_down)

        flippingConfig.bottomTitle = manager.appContext.getString(R.string.flip_hint_bottom_title)
        flippingConfig.bottomSubtitle = manager.appContext.getString(R.string.flip_hint_bottom_subtitle)

        // getDimensionPixelSize rounds the dimension to whole pixels.
        flippingConfig.textSize = manager.appResources.getDimensionPixelSize(R.dimen.flip_hint_text_size)
        flippingConfig.typeface = manager.typeface
        flippingConfig.showShadow = false
        // The dark theme follows the mode the app context reports when the config is built.
        flippingConfig.darkTheme = ViewUtils.isDarkMode(manager.appContext)

        return flippingConfig
    }
}
