package app.ui

/** The feed's package items open sections and items through the section's actions. */
typealias ActionHandler = SectionActions
