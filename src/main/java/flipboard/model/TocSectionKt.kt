@file:JvmName("TocSectionKt")

package flipboard.model

import events.TypedBus

// Notified whenever a section's title changes
val sectionTitleBus = TypedBus<TocSection>()
