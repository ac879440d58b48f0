package experiments

import app.settings2.AdvancedSettingsFragment

/**
 * Feed features that can be switched on.
 */
object FeedExperiments {
    fun interface Toggle {
        fun isEnabled(): Boolean
    }

    /** Snap-scrolling of NGL feeds, switched on in the advanced settings. */
    val snapScrolling = Toggle { AdvancedSettingsFragment.isNglSnapScrollingEnabled() }
}
