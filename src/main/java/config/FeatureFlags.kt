package config

import flipboard.service.FlipboardManager

/** Switches for features shown only in some builds. */
object FeatureFlags {
    /** The partner ads (ad override) settings are for debug builds only. */
    @JvmStatic
    fun showPartnerAdsSettings(): Boolean = FlipboardManager.instance.isDebugBuild()
}
