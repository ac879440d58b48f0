/*
 * Logs the item's usage event, reading acceptance from a shared AtomicReference such as the one
 * AcceptActionRunner sets.
 */
package app.ui

import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

internal class LogUsageRunner (private val item: UserCommsItem, private val accepted: AtomicReference<Boolean?>, private val usageEventBuilder: ((UsageEvent, Boolean) -> UsageEvent)? ) : () -> Unit {
    override fun invoke() {
        // Null and false both count as not accepted.
        UserCommsManager.logUsageEvent(item, accepted.get() == true, usageEventBuilder = usageEventBuilder)
    }
}
