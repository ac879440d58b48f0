package analytics

import app.usage.UsageTracker2

/** The usage events of sections and items, as the board screens call them. */
typealias UsageHelper = UsageTracker2
