package flipboard.service

/** A change to one of the user's boards, as [User2.eventBus] carries it: removed, or changed and to be read again. */
interface BoardUpdatedEvent

typealias BoardRemovedEvent = SectionRemovedEvent

typealias BoardChangedEvent = SectionUpdatedEvent
