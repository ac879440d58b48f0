package flipboard.service

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import reactive.EventBus

/**
 * What every user shares: the app-wide bus of user events and the kinds of events on it.
 * [User2] is the current user's class.
 */
abstract class User {

    /** Progress of syncing the user's state with the server. */
    enum class Message { SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED, SYNC_NOT_REQUIRED }

    /** An item of the user changed (liked, shared...); [payload] tells what changed. */
    class ItemUpdated(val item: FeedItem, val payload: Any? = null)

    /** An item was removed by the user. */
    class ItemRemoved(val item: FeedItem)

    companion object {
        /** The app-wide bus of user events (section changes, follows, user requests). */
        val eventBus = EventBus<Any>()
    }
}

/** A request made on behalf of a user, posted on the user event bus. */
open class UserRequest(val user: User) : BusEvent

/** Base of the events about a section of the user. */
open class SectionUserEvent(val user: User2, val section: Section)

typealias SectionChangedEvent = SectionRequest
class SectionUpdatedEvent(user: User2, section: Section) : SectionUserEvent(user, section), BoardUpdatedEvent
class SectionRemovedEvent(val user: User2, val section: Section?) : BoardUpdatedEvent
class SectionActionE(val section: Section)

/** The followed state of a section changed. */
class FollowingChanged(val section: Section, val following: Boolean)

/** Creating a board failed because the user has too many boards. */
class BoardLimitException(message: String? = null) : Exception(message)

/** Adding a favorite failed because the favorites are full. */
class FavoritesFullException(message: String? = null) : Exception(message)

enum class MagazineVisibility(val key: String) {
    // the server reads and writes the key
    @SerializedName("public") publicMagazine("public"), @SerializedName("private") privateMagazine("private");

    override fun toString() = key

    companion object {
        @JvmStatic
        fun fromKey(key: String?) = values().firstOrNull { it.key == key }
    }
}
