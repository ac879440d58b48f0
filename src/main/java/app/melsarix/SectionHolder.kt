package app.melsarix

import flipboard.model.TocSection

/** Holds a [TocSection]. */
private class SectionHolder constructor(val tocSection: TocSection)
