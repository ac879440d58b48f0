package flipboard.service

import flipboard.model.ConfigSetting

object ConfigSettings {
    @JvmStatic
    val configSetting: ConfigSetting
        get() {
            return AppConfig.getConfigSetting()
        }
}
