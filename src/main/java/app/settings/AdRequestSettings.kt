package app.settings

import flipboard.service.AdOverrideSettings

/**
 * Settings added to each Flint ad request.
 */
object AdRequestSettings {
    /** The ad override set in the developer settings, sent along so Flint serves that ad. */
    @JvmStatic
    fun getExtraParameter(): String? = AdOverrideSettings.getAdOverride()
}
