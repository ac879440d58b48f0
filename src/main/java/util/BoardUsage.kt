package util

import flipboard.toolbox.usage.UsageEvent

object BoardUsage {
    /** A usage event about a board (a magazine made of topics). */
    @JvmStatic
    fun createEvent(action: UsageEvent.EventAction): UsageEvent = UsageEvent.create(action, UsageEvent.EventCategory.magazine)
}
