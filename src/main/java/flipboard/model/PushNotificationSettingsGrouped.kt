package flipboard.model

/** The push notification settings of the app config, in the groups the settings screen shows them in. */
class PushNotificationSettingsGrouped {
    var groups: List<Group> = emptyList()

    class Group {
        var title: String? = null
        var settings: List<String>? = null
    }

    fun getSettingsForGroup(title: String): List<String>? = groups.firstOrNull { it.title == title }?.settings
}
