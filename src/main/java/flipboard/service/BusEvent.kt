package flipboard.service

/** An event about the user's sections and magazines, as [User2.bus] carries them. */
interface BusEvent
