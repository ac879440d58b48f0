package analytics

import app.usage.UsageTracker2

/** The usage events of sections and items, as the feed calls them. */
typealias UsageEvents = UsageTracker2
