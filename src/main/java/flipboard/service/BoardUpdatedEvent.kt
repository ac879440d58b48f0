package flipboard.service

/** A change to one of the user's boards, as [User2.eventBus] carries it: removed, or changed and to be read again. */
open class BoardUpdatedEvent(val section: Section)

class BoardRemovedEvent(section: Section) : BoardUpdatedEvent(section)

class BoardChangedEvent(section: Section) : BoardUpdatedEvent(section)
