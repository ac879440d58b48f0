package analytics

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of the prompts that ask an anonymous user to create an account.
 */
object AccountCreationUsage {
    /** The prompt was shown. */
    @JvmStatic
    fun trackPrompt(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }

    /** The user chose to create an account. */
    @JvmStatic
    fun trackPromptAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.success, 1)
            .submit()
    }
}
