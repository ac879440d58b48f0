/*
 * Exposes the app's config setting, read afresh from AppConfig on every access, to Kotlin and Java
 * callers.
 */
package flipboard.service


object ConfigSettings {
    @JvmStatic
    @get:JvmName("configSettingValue")
    val configSetting: AppConfigSetting
        get() {
            return AppConfig.getConfigSetting()
        }

    @JvmStatic
    fun getConfigSetting(): AppConfigSetting = configSetting

    @JvmStatic
    fun getInstance(): AppConfigSetting = configSetting
}
