package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/** The pages of the profile below its metric bar: the page's place in the flipper and the metric that selects it. */
enum class ContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards)
}
