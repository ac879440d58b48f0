package flipboard.gui

/** A link that the reader view asks the web view to load. */
class ReaderResult(val url: String)
