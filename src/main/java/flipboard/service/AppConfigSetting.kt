package flipboard.service

import flipboard.model.ConfigSetting
import flipboard.model.NglFeedConfig
import flipboard.model.PushNotificationSettingsGrouped

/**
 * The settings of the app config (config.json) that the app reads; a setting the server leaves
 * out keeps the default here.
 */
class AppConfigSetting : ConfigSetting() {
    // Following and the user's lists
    var maxFavoritesCount = 25
    var enablePersonalizeForYou = false
    var enableGroupNotification = false
    var forYouRecommendedTopicDisplayCount = 10
    var forYouRecommendedMagazineDisplayCount = 10
    var forYouSearchTopicDisplayCount = 5
    var forYouSearchMagazineDisplayCount = 5
    var historyMaxItemCount = 500
    var maxStateRestoreAgeSeconds = 30 * 60
    var passwordMinLength = 6
    /** The VAST tag of the pre-roll video ads. */
    var prerollVideoAdTag: String? = null
    var disableUserCommsApi = false
    var defaultMagazineImageURLString: String? = null
    var communityGuidelinesURLString: String? = null
    var termsOfUseURLString: String? = null
    var privacyPolicyURLString: String? = null
    var helpURLString: String? = null
    var accountHelpURLString = "https://about.flipboard.com/help/account"
    // The web views of items
    var enableWebViewJavascript = true
    var enableWebViewReloadCache = false
    var webViewClearCacheProgressLimit = 10
    var webViewClearCacheTimeout = 5000L
    var allowWebViewDarkModeForAllWebPages = false
    var domainsToAllowAutoPlayInWebView: List<String> = emptyList()

    /** The app mode the server assigns, sent with the usage events. */
    var mode = "normal"

    // Usage events are posted to these hosts (beta builds to the beta one)
    var usageV2Host = "https://usage.service.example/v2/usage"
    var betaUsageV2Host = "https://beta-usage.service.example/v2/usage"

    // Network
    var pingIntervalSeconds = 0
    var enableResetUserInterceptor = false

    // Feeds and images
    var NGLFeedConfigs: List<NglFeedConfig> = emptyList()
    var forceNglForTopicSpaces = false
    var imageMaxFullBleedRatioDifference = 0.2f
    var imageAttributionDomainBlacklist: List<String> = emptyList()
    var photoSaveDomainBlacklist: List<String> = emptyList()

    // The reader view of web articles, and its first-use tip
    var readerEnabled = false
    var readerEduEnabled = false
    var readerLocaleBlacklist: List<String> = emptyList()

    /** Source domains whose items can't be muted. */
    var muteImmuneDomainList: List<String> = emptyList()

    // Ads: pacing (items before an ad is placed and items of its range), timeouts and switches
    var adPacing = 5
    var adPacingNGL = 8
    var adPrep = 2
    var adInsertionRange = 1

    @JvmField
    var adPrepNGL = 2

    @JvmField
    var adInsertionRangeNGL = 1
    var showPersistentVideoTimeoutSeconds = 300
    var briefingMraidAdsTimeoutSeconds = 10
    var dfpMraidAdsTimeoutSeconds = 10L
    var disableAdReportButton = false
    var disableAdReportAttachmentUpload = false
    var disableOpenMeasurementSDK = false
    var disableAmazonTAM = false
    var disableAmazonTAMBriefing = false

    // The lowest app versions that get each kind of GAM ad (none: not served)
    var dfpMinAppVersionNative: String? = null
    var dfpMinAppVersionNativeBriefing: String? = null
    var dfpMinAppVersionNativeCustomTemplate: String? = null
    var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
    var dfpMinAppVersionPromotedStoryboardCustomTemplate: String? = null
    var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
    var dfpMinAppVersionFSACustomTemplate: String? = null

    /** By banner size ("300x250"...). */
    var dfpMinAppVersionBanner: Map<String, String> = emptyMap()
    var dfpMinAppVersionBannerBriefing: Map<String, String> = emptyMap()

    fun getAdPrepNGL() = adPrepNGL

    fun getAdInsertionRangeNGL() = adInsertionRangeNGL

    // Settings screen
    /** The push notification settings by group; settings show a notifications row only when the config has them. */
    var pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = null
    /** The names the push notification settings are shown under. */
    var pushNotificationSettingTitles: Map<String, String> = emptyMap()
    /** Restricted mode: no sign-in and no choice of display mode. */
    var restrictedMode = false
    var displayModeLocked = false
    // The app's own icon beside Briefing's, and the shortcut that Briefing installs
    var installFlipboardShortcutFromBriefing = false
    var enableFlipboardIconInAppDrawerFromBriefing = false

    // A happy user (no recent crash, enough detail views, enough launches) may be asked for a rating
    var happyUserMinimumDaysSinceLastCrash = 7
    var happyUserMinimumDetailViewsSinceLastCrash = 10
    var happyUserHasOwnLocale = true
    var activeUserMinimumAppUsesPeriod = 14
    var activeUserMinimumAppUsesLastPeriod = 5
}
