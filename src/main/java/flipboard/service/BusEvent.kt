package flipboard.service

/** An event on [User2.bus]. */
interface BusEvent
