package flipboard.service

/** Asks the screens on [User2.bus] to act on the user's magazine [magazineRemoteId]. */
class MagazineRequest(val magazineRemoteId: String) : BusEvent
