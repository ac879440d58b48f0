package flipboard.gui.board

import app.ui.Logger

/** Logger of the home carousel's page changes. */
val homeCarouselLog: Logger = Logger.create("home_carousel")
