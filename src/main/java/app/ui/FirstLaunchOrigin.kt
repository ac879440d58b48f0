package app.ui

import analytics.AnalyticsTracker

/** Where the first-launch flow was started from. */
object FirstLaunchOrigin {
    @JvmStatic
    fun isHomeCarousel(): Boolean = AnalyticsTracker.source == "home_carousel"
}
