package events

import reactive.ObserverAdapter

/** A no-op observer (subclass it to handle only some signals). */
open class EditionChangedEvent<T : Any> : ObserverAdapter<T>()
