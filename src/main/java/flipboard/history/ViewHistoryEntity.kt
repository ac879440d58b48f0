package flipboard.history

/** The entity of the view history table. */
typealias ViewHistoryEntity = app.viewhistory.ViewHistoryEntry
